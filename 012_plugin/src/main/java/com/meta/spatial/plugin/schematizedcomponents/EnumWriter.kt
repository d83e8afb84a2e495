package com.meta.spatial.plugin.schematizedcomponents

import java.io.File

object EnumWriter {
    fun write(
        path: String,
        packageName: String,
        enumName: String,
        enumValues: EnumData,
    ) {
        val enumFile = File(path, "$enumName.kt")
        val enumFileComments = writeComments(enumValues)
        val enumFileValues = writeEnumConstants(enumValues)
        val metaLicense = "// @generated\n" + if (packageName.startsWith("com.meta.spatial")) {
            """
      |${META_LICENSE}
      |
    """.trimMargin() + "\n"
        } else {
            ""
        }

        val enumFileData = """
      |package $packageName
      |
      |import com.meta.spatial.core.DoNotStrip$enumFileComments
      |@DoNotStrip
      |enum class $enumName {
      |$enumFileValues}
      |
    """.trimMargin()

        enumFile.writeText(metaLicense)
        enumFile.appendText(enumFileData)
    }

    private fun writeComments(enumValues: EnumData): String {
        val enumFileComments = StringBuilder()
        val enumDescription = enumValues.description
        enumDescription?.let {
            enumFileComments.append("\n/**\n")
            enumDescription.lines().map {
                enumFileComments.append(" * $it\n")
            }
            enumFileComments.append(" */\n")
        }
        return enumFileComments.toString().dropLast(1)
    }

    private fun writeEnumConstants(enumValues: EnumData): String {
        val enumFileValues = StringBuilder()
        if (enumValues.values.isNotEmpty()) {
            enumValues.values.forEach { (valueName, valueData) ->
                valueData.description?.let {
                    // Break into multiple lines when a description exceeds one line
                    val lines = it.lines()
                    val breakLine = if (lines.size > 1) "\n" else " "
                    enumFileValues.append("    /**$breakLine")
                    for (item in lines) {
                        val lineData = if (lines.size > 1) "     * $item\n" else item
                        enumFileValues.append(lineData)
                    }
                    val endComment = if (lines.size > 1) "     */\n" else " */\n"
                    enumFileValues.append(endComment)
                }
                enumFileValues.append("    $valueName,\n")
            }
        }
        return enumFileValues.toString()
    }
}
