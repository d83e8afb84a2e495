/*
 * Holds an RGB color whose stored floats may lie outside the range, but every read clamps to [0,
 * 1]; equality and hashing both use those clamped reads.
 */
package com.meta.spatial.core

/** RGB color with floats in [0, 1]. Values are automatically clamped on read */
class Color3(red: Float = 0.0f, green: Float = 0.0f, blue: Float = 0.0f) {
  var red: Float = red
    get() = field.coerceIn(0f..1f)

  var green: Float = green
    get() = field.coerceIn(0f..1f)

  var blue: Float = blue
    get() = field.coerceIn(0f..1f)

  override fun equals(other: Any?): Boolean =
      if (other is Color3) {
        other.red == red && other.green == green && other.blue == blue
      } else {
        false
      }

  override fun hashCode(): Int {
    // Example: (0.5 + 0.25 + 0.25) × 65536 truncates to 65536.
    return ((red + green + blue) * ((1 shl 16) / 1f)).toInt()
  }
}
