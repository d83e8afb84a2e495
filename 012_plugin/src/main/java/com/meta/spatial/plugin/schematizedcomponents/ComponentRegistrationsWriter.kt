package com.meta.spatial.plugin.schematizedcomponents

import java.io.File

/**
 * Generates a ComponentRegistrations file for a package.
 *
 * This creates an object with a function that returns all component registrations for the package,
 * which can be directly passed to SpatialFeature.componentsToRegister().
 */
internal object ComponentRegistrationsWriter {

  /**
   * Generates a ComponentRegistrations object for a package.
   *
   * @param packageName The package name (e.g., "com.meta.stagelink")
   * @param componentNames List of component class names in this package
   * @param sourceOutputPath Source root; the file is written to its package's folder under it
   * @param registrationsClassName Name of the generated object (default:
   *   "ComponentRegistrations")
   */
  fun write(
      packageName: String,
      componentNames: List<String>,
      sourceOutputPath: String,
      registrationsClassName: String = "ComponentRegistrations",
  ) {
    if (componentNames.isEmpty()) {
      return
    }

    val outputString = StringBuilder()

    // Mark as generated file
    outputString.append("// @generated\n")

    // Add license for Meta packages
    if (packageName.startsWith("com.meta.spatial")) {
      outputString.append(META_LICENSE + "\n\n")
    }

    // Package declaration
    outputString.append("package ${packageName}\n\n")

    // Import ComponentRegistration
    outputString.append("import com.meta.spatial.core.ComponentRegistration\n\n")

    // Generate documentation
    outputString.append("/**\n")
    outputString.append(" * Auto-generated component registrations for ${packageName}.\n")
    outputString.append(" *\n")
    outputString.append(" * Use [all] to get all component registrations for use with\n")
    outputString.append(
        " * [com.meta.spatial.core.SpatialFeature.componentsToRegister].\n"
    )
    outputString.append(" *\n")
    outputString.append(" * Example:\n")
    outputString.append(" * ```kotlin\n")
    outputString.append(
        " * override fun componentsToRegister(): List<ComponentRegistration> {\n"
    )
    outputString.append(" *     return ${registrationsClassName}.all()\n")
    outputString.append(" * }\n")
    outputString.append(" * ```\n")
    outputString.append(" */\n")

    // Generate object
    outputString.append("object ${registrationsClassName} {\n\n")
    outputString.append("    /**\n")
    outputString.append(
        "     * Returns all component registrations for this package.\n"
    )
    outputString.append("     *\n")
    outputString.append(
        "     * @return List of [ComponentRegistration] for all components in this package\n"
    )
    outputString.append("     */\n")
    outputString.append("    fun all(): List<ComponentRegistration> {\n")
    outputString.append("        return listOf(\n")

    // Add each component registration, passing its Companion explicitly
    componentNames.sorted().forEachIndexed { index, componentName ->
      val isLast = index == componentNames.size - 1
      val comma = if (isLast) "" else ","
      outputString.append(
          "            ComponentRegistration.createConfig<$componentName>($componentName.Companion)$comma\n"
      )
    }

    outputString.append("        )\n")
    outputString.append("    }\n")
    outputString.append("}\n")

    // Write to file
    val outputFile =
        File(sourceOutputPath, packageName.replace('.', '/')).let {
          it.mkdirs()
          File(it, "${registrationsClassName}.kt")
        }
    outputFile.writeText(outputString.toString())
  }
}
