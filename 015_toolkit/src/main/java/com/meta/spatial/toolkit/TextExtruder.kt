/*
 * Turns 2D glyph outlines into a 3D mesh of flat front and back caps joined by side walls, centred
 * on z = 0 with the given total depth. extrude triangulates each contour group and its holes
 * through Triangulator and writes the caps itself. It then calls extrudeSideWall for the outer
 * contour and every hole, and all of these append into the same five growing lists. Vertex indices
 * come from positions.size / 3, so every vertex must add three position floats along with its
 * normal, UV and colour entries. A final pass reverses every triangle's winding before the lists
 * are packed into a MeshGeometryData.
 */
package com.meta.spatial.toolkit

import kotlin.math.sqrt

object TextExtruder {
  /**
   * If glyphContours is empty, no vertices are written and every array in the result is empty.
   */
  fun extrude(glyphContours: List<ContourGroup>, depth: Float): MeshGeometryData {
    val positions = mutableListOf<Float>()
    val normals = mutableListOf<Float>()
    val uvs = mutableListOf<Float>()
    val colors = mutableListOf<Int>()
    val indices = mutableListOf<Int>()

    // Caps sit at plus and minus half the depth, so a depth of 0.2 puts them at z = 0.1 and z =
    // -0.1.
    val halfDepth = depth / 2f

    // Compute overall bounds for UV normalization
    val bounds = computeBounds(glyphContours)

    // Each group writes its own vertices, and no vertex is shared between groups or between a cap
    // and a wall.
    for (group in glyphContours) {
        // Triangulate the outer contour with holes
        val triResult = Triangulator.triangulate(
            group.outer.points,
            group.holes.map { it.points },
        )

        // Front face (+Z)
        val frontBaseIdx = positions.size / 3
        // Cap UVs map the shared bounds onto 0..1, so with minX 0 and width 10 a vertex at x = 5
        // gets u = 0.5. Every group is measured against the same box, not its own.
        for (v in triResult.vertices) {
            positions.addAll(listOf(v.x, v.y, halfDepth))
            normals.addAll(listOf(0f, 0f, 1f))
            uvs.addAll(listOf((v.x - bounds.minX) / bounds.width, (v.y - bounds.minY) / bounds.height))
            colors.add(-1) // white
        }
        // Triangulator indices point into triResult.vertices, so each one is shifted by the number
        // of vertices already written.
        for (i in triResult.indices.indices step 3) {
            indices.add(frontBaseIdx + triResult.indices[i])
            indices.add(frontBaseIdx + triResult.indices[i + 1])
            indices.add(frontBaseIdx + triResult.indices[i + 2])
        }

        // Back face (-Z), reversed winding
        val backBaseIdx = positions.size / 3
        for (v in triResult.vertices) {
            positions.addAll(listOf(v.x, v.y, -halfDepth))
            normals.addAll(listOf(0f, 0f, -1f))
            uvs.addAll(listOf((v.x - bounds.minX) / bounds.width, (v.y - bounds.minY) / bounds.height))
            colors.add(-1)
        }
        // Swapping the first and last index of each triangle makes the back cap face the opposite
        // way from the front cap.
        for (i in triResult.indices.indices step 3) {
            indices.add(backBaseIdx + triResult.indices[i + 2])
            indices.add(backBaseIdx + triResult.indices[i + 1])
            indices.add(backBaseIdx + triResult.indices[i])
        }

        // Side walls for outer contour
        extrudeSideWall(group.outer.points, halfDepth, true, positions, normals, uvs, colors, indices)

        // Side walls for holes
        for (hole in group.holes) {
            extrudeSideWall(hole.points, halfDepth, false, positions, normals, uvs, colors, indices)
        }
    }

    // The indices are copied into an array so the winding flip below can work in place.
    val finalIndices = indices.toIntArray()
    // Flip the winding of every triangle
    for (i in finalIndices.indices step 3) {
        // Swapping positions 0 and 2 of each triple flips caps and side walls alike. This needs
        // indices.size to be a multiple of three, which holds because every append above adds
        // whole triangles.
        val tmp = finalIndices[i]
        finalIndices[i] = finalIndices[i + 2]
        finalIndices[i + 2] = tmp
    }

    return MeshGeometryData(
        positions = positions.toFloatArray(),
        normals = normals.toFloatArray(),
        uvs = uvs.toFloatArray(),
        colors = colors.toIntArray(),
        indices = finalIndices,
    )
  }

  /**
   * Appends one ring of side-wall quads around a contour, with its last point joined back to the
   * first.
   */
  private fun extrudeSideWall(
      points: List<Point2D>,
      halfDepth: Float,
      isCCW: Boolean,
      positions: MutableList<Float>,
      normals: MutableList<Float>,
      uvs: MutableList<Float>,
      colors: MutableList<Int>,
      indices: MutableList<Int>,
  ) {
    val n = points.size
    // Fewer than two points form no edge, so nothing is appended.
    if (n < 2) return

    // Adaptive normal blending: smooth normals on curves,
    // separate verts (split normals) at sharp corners.
    val smoothThreshold = 0.866f // cos(30deg)

    // 1. Per-edge outward normals
    val edgeNx = FloatArray(n)
    val edgeNy = FloatArray(n)
    // Each edge normal is the edge direction turned a quarter turn clockwise, (dy, -dx)
    // normalised, so an edge along +x gets (0, -1). The length floor keeps repeated points from
    // dividing by zero.
    for (i in 0 until n) {
      val j = (i + 1) % n
      val dx = points[j].x - points[i].x
      val dy = points[j].y - points[i].y
      val len = sqrt(dx * dx + dy * dy).coerceAtLeast(0.0001f)
      edgeNx[i] = dy / len
      edgeNy[i] = -dx / len
    }

    // 2. Mark sharp corners
    val isSharp = BooleanArray(n)
    // A corner is sharp when the normals of its two edges are more than about 30 degrees apart. At
    // a right angle the dot is 0, below 0.866, so a square has four sharp corners.
    for (i in 0 until n) {
      val prev = (i - 1 + n) % n
      val dot = edgeNx[prev] * edgeNx[i] + edgeNy[prev] * edgeNy[i]
      isSharp[i] = dot < smoothThreshold
    }

    // 3. Arc-length UV parameterization
    val segmentLengths = FloatArray(n + 1)
    segmentLengths[0] = 0f
    // segmentLengths holds the running perimeter, and entry n includes the closing edge back to
    // point 0.
    for (i in 0 until n) {
      val j = (i + 1) % n
      val dx = points[j].x - points[i].x
      val dy = points[j].y - points[i].y
      segmentLengths[i + 1] = segmentLengths[i] + sqrt(dx * dx + dy * dy)
    }
    // u for point i is its distance along the contour divided by the whole perimeter, so a unit
    // square gives u = 0, 0.25, 0.5, 0.75.
    val totalArcLength = segmentLengths[n].coerceAtLeast(0.0001f)

    // Track vertex indices for quad assembly
    val baseIdx = positions.size / 3
    // For each point, the incoming arrays hold the vertices used by the edge that ends there, and
    // the outgoing arrays hold those used by the edge that starts there.
    val outgoingFront = IntArray(n)
    val outgoingBack = IntArray(n)
    val incomingFront = IntArray(n)
    val incomingBack = IntArray(n)
    var vertIdx = baseIdx

    for (i in 0 until n) {
      val p = points[i]
      val u = segmentLengths[i] / totalArcLength
      val prev = (i - 1 + n) % n

      // Sharp corners get four vertices and smooth ones get two. Front vertices take v = 1 and
      // back vertices take v = 0.
      if (isSharp[i]) {
        // --- Sharp corner: 4 verts, split normals ---

        // Incoming-edge verts (use edge[prev] normal)
        incomingFront[i] = vertIdx
        positions.addAll(listOf(p.x, p.y, halfDepth))
        normals.addAll(listOf(edgeNx[prev], edgeNy[prev], 0f))
        uvs.addAll(listOf(u, 1f))
        colors.add(-1)
        vertIdx++

        incomingBack[i] = vertIdx
        positions.addAll(listOf(p.x, p.y, -halfDepth))
        normals.addAll(listOf(edgeNx[prev], edgeNy[prev], 0f))
        uvs.addAll(listOf(u, 0f))
        colors.add(-1)
        vertIdx++

        // Outgoing-edge verts (use edge[i] normal)
        outgoingFront[i] = vertIdx
        positions.addAll(listOf(p.x, p.y, halfDepth))
        normals.addAll(listOf(edgeNx[i], edgeNy[i], 0f))
        uvs.addAll(listOf(u, 1f))
        colors.add(-1)
        vertIdx++

        outgoingBack[i] = vertIdx
        positions.addAll(listOf(p.x, p.y, -halfDepth))
        normals.addAll(listOf(edgeNx[i], edgeNy[i], 0f))
        uvs.addAll(listOf(u, 0f))
        colors.add(-1)
        vertIdx++
      } else {
        // --- Smooth vertex: shared 2 verts, averaged normal ---
        val avgNx = edgeNx[prev] + edgeNx[i]
        val avgNy = edgeNy[prev] + edgeNy[i]
        // Summing the two edge normals and renormalising gives the bisecting direction, and the
        // floor guards against a zero-length sum.
        val avgLen = sqrt(avgNx * avgNx + avgNy * avgNy).coerceAtLeast(0.0001f)
        val snx = avgNx / avgLen
        val sny = avgNy / avgLen

        val frontIdx = vertIdx
        positions.addAll(listOf(p.x, p.y, halfDepth))
        normals.addAll(listOf(snx, sny, 0f))
        uvs.addAll(listOf(u, 1f))
        colors.add(-1)
        vertIdx++

        val backIdx = vertIdx
        positions.addAll(listOf(p.x, p.y, -halfDepth))
        normals.addAll(listOf(snx, sny, 0f))
        uvs.addAll(listOf(u, 0f))
        colors.add(-1)
        vertIdx++

        // All 4 edge-index vars point to the same verts
        outgoingFront[i] = frontIdx
        outgoingBack[i] = backIdx
        incomingFront[i] = frontIdx
        incomingBack[i] = backIdx
      }
    }

    // Build quads from outgoing(i) to incoming(j)
    for (i in 0 until n) {
      // Each edge i becomes two triangles between point i's outgoing vertices and point j's
      // incoming vertices. At sharp corners both sets carry edge i's normal, so that wall face is
      // flat shaded.
      val j = (i + 1) % n
      val fi = outgoingFront[i]
      val fj = incomingFront[j]
      val bi = outgoingBack[i]
      val bj = incomingBack[j]
      indices.addAll(listOf(fj, fi, bi))
      indices.addAll(listOf(fj, bi, bj))
    }
  }

  /**
   * Only outer contour points are scanned, not holes. With no groups, the result keeps the
   * MAX_VALUE starting values.
   */
  private fun computeBounds(groups: List<ContourGroup>): Bounds2D {
    var minX = Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE
    var maxY = -Float.MAX_VALUE
    for (group in groups) {
        for (p in group.outer.points) {
            if (p.x < minX) minX = p.x
            if (p.y < minY) minY = p.y
            if (p.x > maxX) maxX = p.x
            if (p.y > maxY) maxY = p.y
        }
    }
    return Bounds2D(minX, minY, maxX, maxY)
  }
}
