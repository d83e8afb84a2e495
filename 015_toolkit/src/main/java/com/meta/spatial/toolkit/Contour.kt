/*
 * Holds one outline as an ordered list of Point2D values.
 */
package com.meta.spatial.toolkit

data class Contour(val points: List<Point2D>)
