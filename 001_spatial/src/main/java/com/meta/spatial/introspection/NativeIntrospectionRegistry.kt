package com.meta.spatial.introspection

import com.meta.spatial.core.DoNotStripNative

/**
 * Native introspection bridge.
 *
 * JNI symbol naming is derived from the fully-qualified class and method name, e.g.
 *
 *   Java_com_meta_spatial_introspection_NativeIntrospectionRegistry_nativeRead
 */
@DoNotStripNative
object NativeIntrospectionRegistry {

  // ---------------------------------------------------------------------------
  // Native JNI shims.
  //
  // Wire encoding:
  //   Value:    {path}={T}:{payload}
  //             T=S -> string payload
  //             T=D -> Double.toString
  //             T=B -> "1" / "0"
  //             T=L -> Long.toString
  //   Metadata: {path}|{type}|{visibility}|{description}|{unit or empty}
  //             escaped fields: '\\' and '|'
  // ---------------------------------------------------------------------------

  /** Set the native production-mode flag. */
  @JvmStatic external fun nativeSetProductionMode(value: Boolean)

  /** Unregister the node at [path]. Returns true if a node was removed. */
  @JvmStatic external fun nativeUnregister(path: String): Boolean

  /** Unregister all nodes in the subtree rooted at [prefix]. Returns removed count. */
  @JvmStatic external fun nativeUnregisterSubtree(prefix: String): Int

  /** Returns the encoded Value for [path], or null if the node does not exist. */
  @JvmStatic external fun nativeRead(path: String): String?

  /** Returns encoded metadata entries for all nodes under [pathPrefix]. */
  @JvmStatic external fun nativeList(pathPrefix: String): Array<String>

  /** Returns encoded (path, Value) entries under [pathPrefix]. */
  @JvmStatic external fun nativeSnapshot(pathPrefix: String): Array<String>

  // ---------------------------------------------------------------------------
  // Decoding helpers (pure Kotlin — no JNI).
  // ---------------------------------------------------------------------------

  /**
   * Decode the `{path}={T}:{payload}` Value wire format used by [nativeRead] and
   * [nativeSnapshot]. Returns null if the input is malformed.
   */
  fun decodeValue(encoded: String): Pair<String, Value>? {
    val eq = encoded.indexOf('=')
    // Needs '=', a type char and ':' with eq + 2 in range. The path ends at the first '=', so it
    // cannot contain one; the payload may. Example: "/a/b=D:1.5" gives eq 4, type 'D', payload
    // "1.5".
    if (eq < 0 || eq + 2 >= encoded.length || encoded[eq + 2] != ':') return null
    val path = encoded.substring(0, eq)
    val typeChar = encoded[eq + 1]
    val payload = encoded.substring(eq + 3)
    val value: Value =
        try {
          // An empty payload is accepted for S and B, but D and L throw NumberFormatException and
          // yield null; B is true only for exactly "1".
          when (typeChar) {
            'S' -> Value.StringValue(payload)
            'D' -> Value.DoubleValue(payload.toDouble())
            'B' -> Value.BoolValue(payload == "1")
            'L' -> Value.LongValue(payload.toLong())
            else -> return null
          }
        } catch (_: NumberFormatException) {
          return null
        }
    return path to value
  }

  /**
   * Decode a [NodeMetadata] from the escaped `{path}|{type}|{visibility}|{description}|{unit}`
   * wire format. Returns null if the format is malformed.
   */
  fun decodeMetadata(encoded: String): NodeMetadata? {
    val parts = splitEscaped(encoded)
    // Exactly five fields, counting an escaped '|' as field text; an empty unit becomes null
    // below.
    if (parts.size != 5) return null
    val type =
        try {
          // valueOf is case-sensitive and must match a constant name exactly.
          NodeType.valueOf(parts[1])
        } catch (_: IllegalArgumentException) {
          return null
        }
    val visibility =
        try {
          Visibility.valueOf(parts[2])
        } catch (_: IllegalArgumentException) {
          return null
        }
    return NodeMetadata(
        path = parts[0],
        type = type,
        visibility = visibility,
        description = parts[3],
        unit = parts[4].takeIf { it.isNotEmpty() },
    )
  }

  /**
   * Split on `|` but only when not preceded by `\`. `\\` is unescaped to `\`;
   * `\|` is unescaped to `|`. Any other `\x` sequence is passed through
   * literally (backslash + character preserved).
   */
  internal fun splitEscaped(encoded: String): List<String> {
    val out = mutableListOf<String>()
    val cur = StringBuilder(encoded.length)
    var i = 0
    while (i < encoded.length) {
      val c = encoded[i]
      // A backslash as the last character has no partner and is appended literally.
      if (c == '\\' && i + 1 < encoded.length) {
        when (val next = encoded[i + 1]) {
          '\\', '|' -> {
            cur.append(next)
            i += 2
            continue
          }
        }
      }
      if (c == '|') {
        out.add(cur.toString())
        cur.setLength(0)
      } else {
        cur.append(c)
      }
      i += 1
    }
    // The last field is always added, so "" yields one empty field and "a|" yields ["a", ""].
    // Example: "a|b\|c" gives ["a", "b|c"].
    out.add(cur.toString())
    return out
  }
}
