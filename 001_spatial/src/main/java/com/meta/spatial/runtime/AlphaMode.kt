/*
 * Pairs each alpha mode with a native integer, and fromInt turns an integer back into its mode
 * through a lookup map.
 */
package com.meta.spatial.runtime

/** Alpha mode, carrying the native mode value. */
public enum class AlphaMode(public val mode: Int) {

  OPAQUE(0),
  TRANSLUCENT(1),
  MASKED(2),
  ADDITIVE(3),
  NONE(4),
  TRANSLUCENT_POST(5),
  HOLE_PUNCH(6),
  TRANSLUCENT_HOLE_PUNCH(7),
  MASKED_HOLE_PUNCH(8),
  PREMULTIPLIED(9);

  public companion object {
    private val map: Map<Int, AlphaMode> = values().associateBy { it.mode }

    public fun fromInt(mode: Int): AlphaMode {
      // Unknown values, such as 10, throw IllegalArgumentException.
      return map[mode] ?: throw IllegalArgumentException()
    }
  }
}
