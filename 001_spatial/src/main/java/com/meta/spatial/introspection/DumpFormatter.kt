package com.meta.spatial.introspection

import org.json.JSONArray
import org.json.JSONObject

/** Renders introspection snapshots and metadata for `dumpsys` (text, `--json` and `--list`). */
object DumpFormatter {
  /** One `path = value [unit]` line per node, sorted by path. */
  fun formatText(snap: Map<String, Value>, md: List<NodeMetadata>): String {
    val units = md.associate { it.path to it.unit }
    return snap.keys.sorted().joinToString("\n") { path ->
      val unit = units[path]
      "$path = ${plain(snap.getValue(path))}" + if (unit.isNullOrEmpty()) "" else " $unit"
    }
  }

  /** `{"values": {path: value}, "metadata": [{path, type, visibility, description, unit}]}`. */
  fun formatJson(snap: Map<String, Value>, md: List<NodeMetadata>): String {
    val values = JSONObject()
    for (path in snap.keys.sorted()) values.put(path, plain(snap.getValue(path)))
    val metadata = JSONArray()
    for (m in md.sortedBy { it.path }) {
      metadata.put(
          JSONObject()
              .put("path", m.path)
              .put("type", m.type.name)
              .put("visibility", m.visibility.name)
              .put("description", m.description)
              .put("unit", m.unit ?: JSONObject.NULL))
    }
    return JSONObject().put("values", values).put("metadata", metadata).toString(2)
  }

  /** One `path [type, visibility] description (unit)` line per node, sorted by path. */
  fun formatListing(md: List<NodeMetadata>): String =
      md.sortedBy { it.path }.joinToString("\n") { m ->
        "${m.path} [${m.type}, ${m.visibility}] ${m.description}" +
            if (m.unit.isNullOrEmpty()) "" else " (${m.unit})"
      }

  private fun plain(v: Value): Any =
      when (v) {
        is Value.LongValue -> v.value
        is Value.DoubleValue -> v.value
        is Value.StringValue -> v.value
        is Value.BoolValue -> v.value
      }
}
