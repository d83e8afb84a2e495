/*
 * Holds an RGBA color, alpha defaulting to 1, whose reads are clamped to [0, 1]; equality compares
 * the clamped reads of all four channels and hashing scales their sum by 65536.
 */
package com.meta.spatial.core

/** RGBA color with floats in [0, 1]. Values are automatically clamped on read */
open class Color4(
    red: Float = 0.0f,
    green: Float = 0.0f,
    blue: Float = 0.0f,
    alpha: Float = 1.0f,
) {
  open var red: Float = red
    get() = field.coerceIn(0f..1f)

  open var green: Float = green
    get() = field.coerceIn(0f..1f)

  open var blue: Float = blue
    get() = field.coerceIn(0f..1f)

  open var alpha: Float = alpha
    get() = field.coerceIn(0f..1f)

  override fun equals(other: Any?): Boolean =
      if (other is Color4) {
        other.red == red && other.green == green && other.blue == blue && other.alpha == alpha
      } else {
        false
      }

  override fun hashCode(): Int {
    return ((red + green + blue + alpha) * ((1 shl 16) / 1f)).toInt()
  }

  /**
   * The copy is built from clamped reads, so out-of-range input comes back clamped.
   */
  fun copy(): Color4 = Color4(red, green, blue, alpha)
}
