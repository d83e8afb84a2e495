/*
 * Holds a list of 2D vertices alongside a list of integer indices.
 */
package com.meta.spatial.toolkit

data class TriangulationResult(val vertices: List<Point2D>, val indices: List<Int>)
