/*
 * Axis-aligned 2D box whose width and height are clamped to at least 1e-4.
 */
package com.meta.spatial.toolkit

data class Bounds2D(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
  val width: Float
    get() = (maxX - minX).coerceAtLeast(1.0e-4f)

  val height: Float
    get() = (maxY - minY).coerceAtLeast(1.0e-4f)
}
