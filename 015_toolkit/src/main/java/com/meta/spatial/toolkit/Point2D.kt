package com.meta.spatial.toolkit

/**
 * 2D point.
 *
 * A point represents a position in 2D space with [x] and [y] coordinates.
 *
 * @property x X-coordinate of the point.
 * @property y Y-coordinate of the point.
 */
data class Point2D(val x: Float, val y: Float)
