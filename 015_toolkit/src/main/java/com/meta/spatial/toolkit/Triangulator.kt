package com.meta.spatial.toolkit

import earcut4j.Earcut

/** Triangulates glyph outlines (an outer contour with holes) for the 3D text extruder. */
object Triangulator {
  /**
   * Triangulates the polygon [outer] with [holes]. The result's vertices are the outer points
   * followed by each hole's points, and its indices name them three per triangle.
   */
  fun triangulate(outer: List<Point2D>, holes: List<List<Point2D>>): TriangulationResult {
    val vertices = outer + holes.flatten()
    val coords = DoubleArray(vertices.size * 2)
    vertices.forEachIndexed { i, p ->
      coords[i * 2] = p.x.toDouble()
      coords[i * 2 + 1] = p.y.toDouble()
    }
    val holeStarts = IntArray(holes.size)
    var start = outer.size
    holes.forEachIndexed { i, hole ->
      holeStarts[i] = start
      start += hole.size
    }
    val indices = Earcut.earcut(coords, if (holes.isEmpty()) null else holeStarts, 2)
    return TriangulationResult(vertices, indices)
  }

  /** Shoelace area: positive for counter-clockwise points, negative for clockwise ones. */
  fun signedArea(points: List<Point2D>): Float {
    var area = 0f
    for (i in points.indices) {
      val a = points[i]
      val b = points[(i + 1) % points.size]
      area += a.x * b.y - b.x * a.y
    }
    return area / 2f
  }
}
