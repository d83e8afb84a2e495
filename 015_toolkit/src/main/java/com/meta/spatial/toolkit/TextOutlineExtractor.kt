package com.meta.spatial.toolkit

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import kotlin.math.abs

object TextOutlineExtractor {
  // The font size used for path extraction. This is not user-facing.
  // We extract at a fixed size and then scale to the requested fontSizeMeters,
  // so that output geometry is consistent regardless of the user's font size.
  private const val INTERNAL_FONT_SIZE_PX = 512f

  fun extractContours(
      text: String,
      fontSizeMeters: Float,
      fontFamily: String,
      letterSpacingMeters: Float,
      curveSegments: Int,
  ): List<ContourGroup> {
    if (text.isEmpty()) return emptyList()

    val paint =
        Paint().apply {
          typeface = Typeface.create(fontFamily, Typeface.NORMAL)
          textSize = INTERNAL_FONT_SIZE_PX
          isAntiAlias = true
          if (letterSpacingMeters != 0f && fontSizeMeters > 0) {
            // Paint.letterSpacing is in ems, so meters are divided by the font size: 0.01 m
            // spacing at 0.1 m size gives 0.1 em. A non-positive size leaves spacing unset rather
            // than dividing by it.
            letterSpacing = letterSpacingMeters / fontSizeMeters
          }
        }

    // Scale from internal pixel coords to final meter coords.
    // Path coords: Y-down (positive below baseline).
    // Output coords: Y-up (positive above baseline), so Y is negated in splitIntoContours.
    val scaleFactor = fontSizeMeters / INTERNAL_FONT_SIZE_PX
    // Flattening tolerance in internal pixels: more curve segments give a finer approximation.
    val scaledTolerance = INTERNAL_FONT_SIZE_PX / (curveSegments * 16f)

    val widths = FloatArray(text.length)
    paint.getTextWidths(text, widths)

    val allGroups = mutableListOf<ContourGroup>()
    var xOffset = 0f
    var i = 0
    while (i < text.length) {
      val end = i + Character.charCount(text.codePointAt(i))
      val glyphPath = Path()
      // Each character is laid out alone at the running pen position, so advances come from
      // getTextWidths, including letter spacing, and not from pair kerning.
      paint.getTextPath(text, i, end, xOffset, 0f, glyphPath)
      if (!glyphPath.isEmpty) {
        val contours = glyphPath.approximate(scaledTolerance)
        allGroups.addAll(groupContours(splitIntoContours(contours, scaleFactor)))
      }
      // The pen advances even for empty glyphs, so spaces still move later characters.
      for (k in i until end) xOffset += widths[k]
      i = end
    }

    return allGroups
  }

  /**
   * Extract and group contours for a single character (no kerning). The caller must provide a paint
   * object already configured with the correct typeface and text size. The x-advance is left to the
   * caller.
   */
  fun extractSingleGlyphContours(
      paint: Paint,
      c: Char,
      tolerance: Float,
      scaleFactor: Float,
  ): List<ContourGroup> {
    val path = Path()
    paint.getTextPath(c.toString(), 0, 1, 0f, 0f, path)
    if (path.isEmpty) return emptyList()

    val contours = path.approximate(tolerance)
    return groupContours(splitIntoContours(contours, scaleFactor))
  }

  fun offsetContourGroups(groups: List<ContourGroup>, dx: Float): List<ContourGroup> {
    // A zero offset returns the same list instance without copying.
    if (dx == 0f) return groups
    return groups.map { group ->
      ContourGroup(
          outer = Contour(group.outer.points.map { Point2D(it.x + dx, it.y) }),
          holes = group.holes.map { hole -> Contour(hole.points.map { Point2D(it.x + dx, it.y) }) },
      )
    }
  }

  /**
   * Parse path.approximate() output into contours.
   *
   * Approximate format: `[fraction, x, y, fraction, x, y, ...]`. A new contour starts when the
   * fraction resets — either a discrete reset to 0 or a repeated plateau value — so equality with
   * the previous fraction is detected as well.
   *
   * Points are scaled and Y-flipped here; self-intersecting contours are split into simple ones.
   */
  fun splitIntoContours(data: FloatArray, scale: Float): List<Contour> {
    val result = mutableListOf<Contour>()
    var current = mutableListOf<Point2D>()
    var prevT = -1f

    // The input is read as triples; `size - 2` keeps `i + 2` in bounds and ignores a trailing
    // partial triple.
    for (i in 0 until data.size - 2 step 3) {
      val t = data[i]
      val x = data[i + 1] * scale
      val y = -data[i + 2] * scale // Flip Y: down-positive -> up-positive

      // A reset is only honoured once points exist, so the first sample never closes an empty
      // contour.
      val isReset = current.isNotEmpty() && (t == 0f || (prevT >= 0f && t == prevT))
      if (isReset) {
        // Runs with fewer than 3 points cannot form a polygon and are discarded.
        if (current.size >= 3) result.add(Contour(current.trimClosingDuplicate()))
        current = mutableListOf()
      }
      val pt = Point2D(x, y)
      // Consecutive identical points are skipped so no zero-length edges reach the intersection
      // test.
      if (current.isEmpty() || current.last() != pt) current.add(pt)
      prevT = t
    }
    // The last contour has no following reset and is flushed here.
    if (current.size >= 3) result.add(Contour(current.trimClosingDuplicate()))

    return result.resolveSelfIntersections()
  }

  // Strip the redundant closing point that equals points.first().
  private fun List<Point2D>.trimClosingDuplicate(): List<Point2D> =
      if (size > 1 && first() == last()) dropLast(1) else toList()

  /**
   * Resolves self-intersecting contours into simple (non-self-intersecting) sub-polygons.
   *
   * This pass detects edge crossings and splits at the first one encountered, repeating until every
   * emitted contour is simple. Sub-loops with fewer than 3 vertices are dropped.
   */
  private fun List<Contour>.resolveSelfIntersections(): List<Contour> {
    val result = mutableListOf<Contour>()
    val queue = ArrayDeque(this)
    while (queue.isNotEmpty()) {
      val contour = queue.removeFirst()
      val split = contour.points.splitAtFirstIntersection()
      if (split == null) {
        result.add(contour)
      } else {
        val (loop1, loop2) = split
        // Each half is queued again because it may still cross itself elsewhere.
        if (loop1.size >= 3) queue.addLast(Contour(loop1))
        if (loop2.size >= 3) queue.addLast(Contour(loop2))
      }
    }
    return result
  }

  /**
   * Scans the ring for the first pair of non-adjacent edges that cross and splits the ring into two
   * sub-loops at that intersection. Adjacent edges share an endpoint by construction and are
   * skipped. The intersection point is inserted into both sub-loops so the split is a continuous
   * path through the original geometry.
   */
  private fun List<Point2D>.splitAtFirstIntersection(): Pair<List<Point2D>, List<Point2D>>? {
    val n = size
    if (n < 4) return null // A quadrilateral is the smallest ring that can self-intersect.
    for (i in 0 until n) {
      val iNext = (i + 1) % n
      val a1 = this[i]
      val a2 = this[iNext]
      // Edge j starts at least two edges after edge i; `jNext != i` skips the edge that wraps
      // around the ring seam back onto edge i.
      for (j in (i + 2) until n) {
        val jNext = (j + 1) % n
        if (jNext == i) continue
        val b1 = this[j]
        val b2 = this[jNext]
        val ix = computeSegmentIntersection(a1, a2, b1, b2) ?: continue
        return buildSplitLoops(i, iNext, j, jNext, ix)
      }
    }
    return null
  }

  private fun computeSegmentIntersection(
      a1: Point2D,
      a2: Point2D,
      b1: Point2D,
      b2: Point2D,
  ): Point2D? {
    val dxA = a2.x - a1.x
    val dyA = a2.y - a1.y
    val dxB = b2.x - b1.x
    val dyB = b2.y - b1.y
    val denom = dxA * dyB - dyA * dxB
    if (abs(denom) < 1e-10f) return null // Parallel or collinear
    val dxAB = b1.x - a1.x
    val dyAB = b1.y - a1.y
    // t and u are the crossing's fractions along edges A and B. For A (0,0)-(2,0) and B
    // (1,-1)-(1,1): denom = 4, t = 0.5, u = 0.5, giving (1,0).
    val t = (dxAB * dyB - dyAB * dxB) / denom
    val u = (dxAB * dyA - dyAB * dxA) / denom
    // Strict interior only: endpoint touches (u ∈ {0,1} or t ∈ {0,1}) are excluded.
    val eps = 1e-6f
    if (t <= eps || t >= 1f - eps || u <= eps || u >= 1f - eps) return null
    return Point2D(a1.x + t * dxA, a1.y + t * dyA)
  }

  // Walks around both halves of the split, inserting the intersection at the seams.
  // Loop 1: intersection, then vertices from iNext through jNext (exclusive).
  // Loop 2: intersection, then vertices from jNext through iNext (exclusive).
  private fun List<Point2D>.buildSplitLoops(
      i: Int,
      iNext: Int,
      j: Int,
      jNext: Int,
      ix: Point2D,
  ): Pair<List<Point2D>, List<Point2D>> {
    val n = size
    // Loop 1 gets j - i original vertices and loop 2 gets n - (j - i), so each is one point plus
    // at least two vertices.
    val loop1 = mutableListOf(ix)
    var k = iNext
    while (k != jNext) {
      loop1.add(this[k])
      k = (k + 1) % n
    }
    val loop2 = mutableListOf(ix)
    k = jNext
    while (k != iNext) {
      loop2.add(this[k])
      k = (k + 1) % n
    }
    return loop1 to loop2
  }

  // groupContours expects Y-UP contours.
  // Contours with negative signed area become outers, the rest hole candidates; both are reversed.
  // Each hole is assigned to the smallest outer containing its centroid; unassigned holes are
  // dropped.
  fun groupContours(contours: List<Contour>): List<ContourGroup> {
    if (contours.isEmpty()) return emptyList()

    val cwOuters = mutableListOf<Contour>()
    val ccwHoles = mutableListOf<Contour>()
    val outerAreas = mutableListOf<Float>()

    for (contour in contours) {
      val area = Triangulator.signedArea(contour.points)
      // Reversing swaps the winding, so emitted outers and holes have opposite orientation to
      // their input.
      if (area < 0f) {
        cwOuters.add(Contour(contour.points.reversed()))
        outerAreas.add(abs(area))
      } else {
        ccwHoles.add(Contour(contour.points.reversed()))
      }
    }

    val holeGroups = mutableMapOf<Int, MutableList<Contour>>()

    for (hole in ccwHoles) {
      val center = centroid(hole.points)
      var bestOuterIdx = -1
      // The smallest containing outer is chosen so a hole attaches to the innermost outer around
      // it.
      var bestArea = Float.MAX_VALUE
      for (j in cwOuters.indices) {
        if (center.pointInPolygon(cwOuters[j].points) && outerAreas[j] < bestArea) {
          bestOuterIdx = j
          bestArea = outerAreas[j]
        }
      }
      if (bestOuterIdx >= 0) holeGroups.getOrPut(bestOuterIdx) { mutableListOf() }.add(hole)
    }

    return cwOuters.mapIndexed { i, outer -> ContourGroup(outer, holeGroups[i] ?: emptyList()) }
  }

  /**
   * This is the vertex average, not the area centroid. Callers pass contours of at least 3 points,
   * so the divisor is non-zero.
   */
  private fun centroid(points: List<Point2D>): Point2D {
    var cx = 0f
    var cy = 0f
    for (p in points) {
      cx += p.x
      cy += p.y
    }
    return Point2D(cx / points.size, cy / points.size)
  }

  private fun Point2D.pointInPolygon(polygon: List<Point2D>): Boolean {
    var inside = false
    // Even-odd ray casting. j trails i and starts at the last vertex, so the closing edge is
    // tested. The division only runs when the edge straddles y, so its divisor is non-zero.
    var j = polygon.size - 1
    for (i in polygon.indices) {
      val pi = polygon[i]
      val pj = polygon[j]
      if (
          ((pi.y > y) != (pj.y > y)) &&
              (x < (pj.x - pi.x) * (y - pi.y) / (pj.y - pi.y) + pi.x)
      ) {
        inside = !inside
      }
      j = i
    }
    return inside
  }
}
