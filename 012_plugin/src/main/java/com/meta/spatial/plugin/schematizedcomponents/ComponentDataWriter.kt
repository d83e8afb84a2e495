package com.meta.spatial.plugin.schematizedcomponents

import java.io.File

/**
 * Writes the `ComponentBase` class definition to a Kotlin source file from the [ComponentDataProcessor].
 * @param packageName the output package name.
 * @param componentDataProcessor the [ComponentDataProcessor] with schematized component data.
 *
 */
internal class ComponentDataWriter(
    val packageName: String,
    val componentDataProcessor: ComponentDataProcessor,
) {
  val outputString = StringBuilder()

  fun writeComponentData(path: String): String {
    markAsGeneratedFile()
    generateLicense()
    generatePackageName()
    generateImports()
    generateDescription()
    generateConstructor()
    generateAttributes()
    generateTypeId()
    generateCompanion()
    if (!componentDataProcessor.code.isNullOrEmpty()) {
      outputString.append(componentDataProcessor.code + "\n")
    }
    generateCompanionObject()
    outputString.append("}\n")
    val res = outputString.toString()
    File(path, "${componentDataProcessor.className}.kt").writeText(res)
    return res
  }

  private fun markAsGeneratedFile() {
    outputString.append("// @generated\n")
  }

  private fun generateLicense() {
    if (packageName.startsWith("com.meta.spatial")) {
      outputString.append(META_LICENSE + "\n\n")
    }
  }

  private fun generatePackageName() {
    // add package name for output file
    outputString.append("package ${packageName}\n\n")
  }

  private fun generateImports() {
    // add imports for output file. Component data imports will be sorted and merged
    val imports = componentDataProcessor.imports.sorted()
    for (import in imports) {
      outputString.append("import $import\n")
    }
    outputString.append("import com.meta.spatial.core.CB_EnableCaching\n")
    if (!componentDataProcessor.extraImports.isNullOrEmpty()) {
      outputString.append(componentDataProcessor.extraImports + "\n")
    }
    outputString.append("\n")
  }

  private fun generateDescription() {
    if (componentDataProcessor.classDescription.isNotEmpty()) {
      // add class at-sign with description
      outputString.apply {
        append("/**\n")
        for (line in componentDataProcessor.classDescription.lines()) {
          append(" * $line\n")
        }
        append(" */\n")
      }
    }
  }

  private fun generateConstructor() {
    // class keyword
    val optionalAnnotation =
        if (componentDataProcessor.params.isNotEmpty()) {
          " @JvmOverloads"
        } else {
          ""
        }
    outputString.apply {
      append("class ${componentDataProcessor.className}$optionalAnnotation constructor(\n")
    }
    componentDataProcessor.params.forEach { outputString.append("    ${it},\n") }

    // close constructor parenthesis
    outputString.apply { append("): ComponentBase() {\n") }
  }

  private fun generateAttributes() {
    outputString.apply { append("\n") }
    // add cachable attribute
    outputString.append("    override var cachable: Boolean = CB_EnableCaching\n")
    // add initLayout with number of attributes

    outputString.apply {
      append("    init { initLayout(${componentDataProcessor.attributes.size}) }\n")
    }
    // add attributes
    val attrDescriptions = componentDataProcessor.attributeDescriptions
    for ((description, attribute) in attrDescriptions.zip(componentDataProcessor.attributes)) {
      if (description.isNotEmpty()) {
        val numDescriptionLines: Int = description.lines().size
        val countMoreThanOne = if (numDescriptionLines > 1) "\n" else " "
        outputString.apply {
          append("    /**$countMoreThanOne")
          for (line in description.lines()) {
            // single-line descriptions stay on the opening line
            append(if (numDescriptionLines > 1) "     * $line\n" else line)
          }
          val ending = if (numDescriptionLines > 1) "     */\n" else " */\n"
          append("$ending")
        }
      }
      outputString.append("    ${attribute}\n")
    }
    outputString.apply { append("\n") }
  }

  private fun generateTypeId() {
    outputString.apply {
      append("    override fun typeID(): Int {\n")
      append("        return ${componentDataProcessor.className}.id\n")
      append("    }\n\n")
    }
  }

  private fun generateCompanion() {
    outputString.apply {
      append("    override fun companion(): ComponentCompanion {\n")
      append("        return ${componentDataProcessor.className}.Companion\n")
      append("    }\n\n")
      append("    override fun companionUnsafe(): ComponentCompanion? {\n")
      append("        return ${componentDataProcessor.className}.Companion\n")
      append("    }\n\n")
    }
  }

  private fun generateCompanionObject() {
    val camelCase: String = CommonUtils.camelToSnakeCase(componentDataProcessor.className)
    outputString.apply { append("    companion object : ComponentCompanion {\n") }

    outputString.apply { append("        override val id: Int = R.id.${camelCase}_class\n") }

    // add int and int array variables
    outputString.apply {
      append(
          "        val attributeTypeCounts_ = intArrayOf(${componentDataProcessor.numberOfInts}, ${componentDataProcessor.numberOfLongs}, ${componentDataProcessor.numberOfFloats}, ${componentDataProcessor.numberOfObjects})\n")
    }
    // add the rest of the int array variables
    // attrKeyLines list comes from ComponentDataProcessor
    outputString.apply {
      append(
          "        val attributeKeys_ = intArrayOf(${componentDataProcessor.attributeKeyLines.joinToString(", ")})\n")
    }
    outputString.apply {
      append(
          "        val attributeTypes_ = intArrayOf(${componentDataProcessor.attributeTypeLines.joinToString(", ")})\n")
    }
    // add enum class maps
    outputString.apply {
      append("        val enumClassesMap_ : Map<Int, Class<out Enum<*>>> = mapOf(\n")
      for ((key, value) in componentDataProcessor.attributeEnums.entries) {
        append("           $key to $value,\n")
      }
      append("        )\n")
    }
    outputString.apply { append("        val keyStringToKeyIntMap_: Map<String, Int> = mapOf(\n") }
    for ((index, keyLine) in componentDataProcessor.attributeKeys.withIndex()) {
      outputString.apply {
        append("           \"$keyLine\" to ${componentDataProcessor.attributeKeyLines[index]},\n")
      }
    }
    outputString.apply { append("        )\n") }

    // add attribute metadata
    outputString.apply {
      append(
          "        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(\n")
    }
    for ((index, keyLine) in componentDataProcessor.attributeKeyLines.withIndex()) {
      outputString.apply {
        append(
            "           $keyLine to Pair(${componentDataProcessor.attributeRegisteredAttributeTypeLines[index]}, \"${componentDataProcessor.attributeKeys[index]}\"" +
                "),\n")
      }
    }
    outputString.apply { append("        )\n") }
    outputString.apply {
      append("        override fun attributeCount(): Int ")
      append("= ${componentDataProcessor.attributes.size}\n")
    }

    // add attribute names
    val attrNamesStringBuilder = StringBuilder()

    if (componentDataProcessor.attributeKeys.isEmpty()) {
      attrNamesStringBuilder.append("emptyArray<String>()")
    } else {
      attrNamesStringBuilder.append(
          "arrayOf(${componentDataProcessor.attributeKeys.joinToString(", ") { "\"$it\"" }})")
    }
    outputString.apply { append("        val attributeNames_ = ${attrNamesStringBuilder}\n") }
    outputString.apply {
      append("        override fun attributeNames(): Array<String> = attributeNames_\n")
    }

    outputString.apply { append("        override fun keyToIndex(key: Int): Int = when (key) {\n") }
    for ((index, attrId) in componentDataProcessor.attributeKeyLines.withIndex()) {
      outputString.apply { append("            $attrId -> $index\n") }
    }
    outputString.apply { append("            else -> -1\n        }\n") }

    // add attribute key and type arrays and enum class map
    outputString.apply { append("        override fun attributeTypeCounts(): IntArray {\n") }
    outputString.apply { append("            return attributeTypeCounts_\n") }
    outputString.apply { append("        }\n") }
    outputString.apply { append("        override fun attributeKeys(): IntArray {\n") }
    outputString.apply { append("            return attributeKeys_\n") }
    outputString.apply { append("        }\n") }
    outputString.apply { append("        override fun attributeTypes(): IntArray {\n") }
    outputString.apply { append("            return attributeTypes_\n") }
    outputString.apply { append("        }\n") }
    outputString.apply {
      append(
          "        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {\n")
    }
    outputString.apply { append("            return attrMetaData_\n") }
    outputString.apply { append("        }\n") }
    outputString.apply {
      append("        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {\n")
    }
    outputString.apply { append("            return enumClassesMap_\n") }
    outputString.apply { append("        }\n") }
    outputString.apply {
      append("        override fun keyStringToKeyIntMap(keyString: String): Int? {\n")
    }
    outputString.apply { append("          return keyStringToKeyIntMap_[keyString]\n") }
    outputString.apply { append("        }\n") }
    if (componentDataProcessor.companionCode?.isNotEmpty() == true) {
      outputString.apply { append(componentDataProcessor.companionCode + "\n") }
    }
    outputString.apply {
      append("        override val createDefaultInstance = { ${componentDataProcessor.className}() }\n\n")
    }
    val dependents = componentDataProcessor.dependents
    if (dependents.isNotEmpty()) {
      val dependentsString = dependents.joinToString(", ") { "$it.id" }
      outputString.append("        override fun dependents(): Array<Int> {\n")
      outputString.append("            return arrayOf($dependentsString)\n")
      outputString.append("        }\n")
    }
    // add id
    for (id in componentDataProcessor.attributeIdLines) {
      outputString.append("        $id\n")
    }
    // add data lines
    for (data in componentDataProcessor.attributeDataLines) {
      outputString.append("        $data\n")
    }

    // close companion object
    outputString.apply { append("    }\n") }
  }
}
