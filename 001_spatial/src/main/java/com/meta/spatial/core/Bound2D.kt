package com.meta.spatial.core

/**
 * A mutable 2D box from min to max, printed as (min, max).
 */
@DoNotStrip
data class Bound2D(var min: Vector2 = Vector2(0f, 0f), var max: Vector2 = Vector2(0f, 0f)) {
  override fun toString(): String {
    return ("(${min}, $max)")
  }
}
