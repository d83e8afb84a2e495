package com.meta.spatial.mruk

import android.content.Context
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.TransformParent

/**
 * Builds the mesh of an entity spawned by [AnchorProceduralMesh] ("mesh://anchorprocmesh"), in the
 * space of its parent anchor: the anchor's plane (with holes cut for child anchors whose labels are
 * in [AnchorProcMeshInfo.cutHoleLabels]), its volume box, or the room's global mesh. UVs of planes
 * follow [AnchorProcMeshInfo.planeUvOffset] and [AnchorProcMeshInfo.planeUvScale].
 */
internal class AnchorProceduralMeshCreator(
    private val context: Context,
    private val mrukFeature: MRUKFeature,
) : (Entity) -> SceneMesh {

  private val positions = mutableListOf<Float>()
  private val normals = mutableListOf<Float>()
  private val uvs = mutableListOf<Float>()
  private val indices = mutableListOf<Int>()

  override fun invoke(entity: Entity): SceneMesh {
    val info = entity.getComponent<AnchorProcMeshInfo>()
    val anchor = entity.getComponent<TransformParent>().entity
    val material: SceneMaterial =
        when (val m = requireNotNull(AnchorProceduralMesh.getEntityToSceneMaterial()[entity])) {
          is ProceduralMeshMaterial.Mat -> m.material.generateSceneMaterial(entity, context)
          is ProceduralMeshMaterial.SceneMat -> m.sceneMaterial
        }
    positions.clear()
    normals.clear()
    uvs.clear()
    indices.clear()

    val plane = anchor.tryGetComponent<MRUKPlane>()
    val volume = anchor.tryGetComponent<MRUKVolume>()
    val globalMesh =
        mrukFeature.rooms.firstOrNull { it.anchors.contains(anchor) }?.globalMesh?.takeIf {
          anchor.getComponent<MRUKAnchor>().hasLabel(MRUKLabel.GLOBAL_MESH)
        }
    if (globalMesh != null) {
      positions.addAll(globalMesh.positions.toList())
      normals.addAll(globalMesh.normals.toList())
      repeat(globalMesh.positions.size / 3) { uvs.addAll(listOf(0f, 0f)) }
      indices.addAll(globalMesh.indices.toList())
    } else if (volume != null) {
      addBox(volume.min, volume.max)
    } else if (plane != null) {
      addPlane(plane, holesOf(anchor, info), info)
    }

    val vertexCount = positions.size / 3
    return SceneMesh.meshWithMaterials(
        positions.toFloatArray(),
        normals.toFloatArray(),
        uvs.toFloatArray(),
        IntArray(vertexCount) { -1 },
        indices.toIntArray(),
        intArrayOf(0, indices.size),
        arrayOf(material),
        false)
  }

  /** Rectangles (min, max) in the anchor's plane space of the child anchors to cut out. */
  private fun holesOf(anchor: Entity, info: AnchorProcMeshInfo): List<Pair<Vector2, Vector2>> {
    val labels = info.cutHoleLabelsAsList
    if (labels.isEmpty()) {
      return emptyList()
    }
    val toAnchor = anchor.getComponent<Transform>().transform.inverse()
    return mrukAnchorChildren(anchor).mapNotNull { child ->
      val childPlane = child.tryGetComponent<MRUKPlane>() ?: return@mapNotNull null
      if (!child.getComponent<MRUKAnchor>().hasLabels(labels)) {
        return@mapNotNull null
      }
      val childPose = toAnchor * child.getComponent<Transform>().transform
      val a = childPose * Vector3(childPlane.min.x, childPlane.min.y, 0f)
      val b = childPose * Vector3(childPlane.max.x, childPlane.max.y, 0f)
      Pair(Vector2(minOf(a.x, b.x), minOf(a.y, b.y)), Vector2(maxOf(a.x, b.x), maxOf(a.y, b.y)))
    }
  }

  private fun addVertex(x: Float, y: Float, z: Float, normal: Vector3, u: Float, v: Float): Int {
    positions.addAll(listOf(x, y, z))
    normals.addAll(listOf(normal.x, normal.y, normal.z))
    uvs.addAll(listOf(u, v))
    return positions.size / 3 - 1
  }

  private fun addPlane(
      plane: MRUKPlane,
      holes: List<Pair<Vector2, Vector2>>,
      info: AnchorProcMeshInfo
  ) {
    val min = plane.min
    val size = plane.size
    val normal = Vector3(0f, 0f, 1f)
    fun vertex(p: Vector2): Int =
        addVertex(
            p.x,
            p.y,
            0f,
            normal,
            info.planeUvOffset.x + (p.x - min.x) / size.x * info.planeUvScale.x,
            info.planeUvOffset.y + (p.y - min.y) / size.y * info.planeUvScale.y)

    val boundary = plane.boundaryAsList.ifEmpty { listOf(min, Vector2(plane.max.x, min.y), plane.max, Vector2(min.x, plane.max.y)) }
    if (holes.isEmpty()) {
      val first = positions.size / 3
      boundary.forEach { vertex(it) }
      for (triangle in triangulate(boundary)) {
        indices.addAll(triangle.map { first + it })
      }
      return
    }
    // With holes the plane is split into a grid along every hole edge; cells inside the boundary
    // and outside all holes become quads.
    val xs = (listOf(min.x, plane.max.x) + holes.flatMap { listOf(it.first.x, it.second.x) }).distinct().sorted()
    val ys = (listOf(min.y, plane.max.y) + holes.flatMap { listOf(it.first.y, it.second.y) }).distinct().sorted()
    for (i in 0 until xs.size - 1) {
      for (j in 0 until ys.size - 1) {
        val center = Vector2((xs[i] + xs[i + 1]) / 2f, (ys[j] + ys[j + 1]) / 2f)
        val inHole =
            holes.any {
              center.x > it.first.x && center.x < it.second.x && center.y > it.first.y && center.y < it.second.y
            }
        if (inHole || !plane.isPositionInBoundary(center)) {
          continue
        }
        val a = vertex(Vector2(xs[i], ys[j]))
        val b = vertex(Vector2(xs[i + 1], ys[j]))
        val c = vertex(Vector2(xs[i + 1], ys[j + 1]))
        val d = vertex(Vector2(xs[i], ys[j + 1]))
        indices.addAll(listOf(a, b, c, a, c, d))
      }
    }
  }

  /** Ear clipping of a simple polygon; returns index triples, counter-clockwise. */
  private fun triangulate(polygon: List<Vector2>): List<List<Int>> {
    val area = polygon.indices.sumOf { i ->
      val p = polygon[i]
      val q = polygon[(i + 1) % polygon.size]
      (p.x * q.y - q.x * p.y).toDouble()
    }
    val remaining = polygon.indices.toMutableList()
    if (area < 0) {
      remaining.reverse()
    }
    fun cross(a: Vector2, b: Vector2, c: Vector2) = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)
    val triangles = mutableListOf<List<Int>>()
    var guard = 0
    while (remaining.size > 3 && guard++ < polygon.size * polygon.size) {
      for (k in remaining.indices) {
        val i0 = remaining[(k + remaining.size - 1) % remaining.size]
        val i1 = remaining[k]
        val i2 = remaining[(k + 1) % remaining.size]
        val a = polygon[i0]
        val b = polygon[i1]
        val c = polygon[i2]
        if (cross(a, b, c) <= 0f) {
          continue
        }
        val containsOther =
            remaining.any { o ->
              o != i0 && o != i1 && o != i2 &&
                  cross(a, b, polygon[o]) >= 0f && cross(b, c, polygon[o]) >= 0f && cross(c, a, polygon[o]) >= 0f
            }
        if (!containsOther) {
          triangles.add(listOf(i0, i1, i2))
          remaining.removeAt(k)
          break
        }
      }
    }
    if (remaining.size == 3) {
      triangles.add(remaining.toList())
    }
    return triangles
  }

  private fun addBox(min: Vector3, max: Vector3) {
    // Each face: outward normal and its four corners, counter-clockwise seen from outside.
    val faces =
        listOf(
            Vector3(1f, 0f, 0f) to listOf(Vector3(max.x, min.y, max.z), Vector3(max.x, min.y, min.z), Vector3(max.x, max.y, min.z), Vector3(max.x, max.y, max.z)),
            Vector3(-1f, 0f, 0f) to listOf(Vector3(min.x, min.y, min.z), Vector3(min.x, min.y, max.z), Vector3(min.x, max.y, max.z), Vector3(min.x, max.y, min.z)),
            Vector3(0f, 1f, 0f) to listOf(Vector3(min.x, max.y, max.z), Vector3(max.x, max.y, max.z), Vector3(max.x, max.y, min.z), Vector3(min.x, max.y, min.z)),
            Vector3(0f, -1f, 0f) to listOf(Vector3(min.x, min.y, min.z), Vector3(max.x, min.y, min.z), Vector3(max.x, min.y, max.z), Vector3(min.x, min.y, max.z)),
            Vector3(0f, 0f, 1f) to listOf(Vector3(min.x, min.y, max.z), Vector3(max.x, min.y, max.z), Vector3(max.x, max.y, max.z), Vector3(min.x, max.y, max.z)),
            Vector3(0f, 0f, -1f) to listOf(Vector3(max.x, min.y, min.z), Vector3(min.x, min.y, min.z), Vector3(min.x, max.y, min.z), Vector3(max.x, max.y, min.z)),
        )
    val corners = listOf(0f to 0f, 1f to 0f, 1f to 1f, 0f to 1f)
    for ((normal, quad) in faces) {
      val first = positions.size / 3
      quad.forEachIndexed { i, p -> addVertex(p.x, p.y, p.z, normal, corners[i].first, corners[i].second) }
      indices.addAll(listOf(first, first + 1, first + 2, first, first + 2, first + 3))
    }
  }
}
