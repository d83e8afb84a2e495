package com.meta.spatial.plugin.schematizedcomponents

object CommonUtils {
  /** Convert camel case strings to snake case Converts ex. "HelloWorld" -> "hello_world" */
  fun camelToSnakeCase(input: String): String {
    // Consecutive capitals stay joined: "HTTPServer" becomes "httpserver", "Vector3Value" becomes
    // "vector3_value".
    return input
        .replace("([a-z0-9])([A-Z])".toRegex()) { match -> match.groupValues[1] + "_" + match.groupValues[2] }
        .lowercase()
  }
}

/** A number from the schema as a Kotlin Float literal: " 1" -> "1.0f". Throws on a non-number. */
fun toFloatString(input: String): String = "${input.trim().toFloat()}f"
