/*
 * Renders AssignedIds as indented JSON, writing its components and attributes maps as
 * name-to-number objects.
 */
package com.meta.spatial.plugin.idassign

internal fun AssignedIds.toJson(): String =
    buildString {
        appendLine("{")
        append("  \"components\": ").appendObject(components).appendLine(",")
        append("  \"attributes\": ").appendObject(attributes).appendLine()
        appendLine("}")
    }

private fun StringBuilder.appendObject(map: Map<String, Int>): StringBuilder {
    if (map.isEmpty()) {
        append("{}")
        return this
    }
    appendLine("{")
    val entries = map.entries.toList()
    for ((i, e) in entries.withIndex()) {
        append("    \"").append(e.key).append("\": ").append(e.value)
        // Only the last entry goes without a comma, so entries a and b print a comma after a
        // alone.
        if (i < entries.size - 1) append(",")
        appendLine()
    }
    append("  }")
    return this
}
