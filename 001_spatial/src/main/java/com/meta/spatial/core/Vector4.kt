/*
 * Compares and hashes by all four components; the open properties let subclasses override them.
 */
package com.meta.spatial.core

/** Four floats: a vector or an RGBA color (as Color4 attributes store it). */
@DoNotStrip
open class Vector4(
    @get:DoNotStrip open var x: Float,
    @get:DoNotStrip open var y: Float,
    @get:DoNotStrip open var z: Float,
    @get:DoNotStrip open var w: Float
) {
  /**
   * Fills every component with v, e.g. Vector4(1f) is (1, 1, 1, 1).
   */
  @DoNotStrip constructor(v: Float) : this(v, v, v, v)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vector4) return false
    return x == other.x && y == other.y && z == other.z && w == other.w
  }

  override fun hashCode(): Int {
    // Adding 0f turns -0f into 0f, so -0f and 0f, which equals treats as equal, hash alike.
    var result = (x + 0f).hashCode()
    result = 31 * result + (y + 0f).hashCode()
    result = 31 * result + (z + 0f).hashCode()
    result = 31 * result + (w + 0f).hashCode()
    return result
  }

  override fun toString(): String = "($x, $y, $z, $w)"
}
