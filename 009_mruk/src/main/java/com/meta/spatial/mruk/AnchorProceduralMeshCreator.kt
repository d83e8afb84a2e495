/*
 * Builds the mesh for an entity from the anchor that is its TransformParent. The source is the
 * room's global mesh if the anchor carries GLOBAL_MESH, otherwise a box for a volume, otherwise
 * the anchor's plane. A plane with no holes is triangulated from its outline. A plane with holes
 * is split into a grid of quads that skips the hole rectangles. The four buffers are fields reused
 * by every call, so invoke clears them first and builds the final mesh from them before returning.
 */
package com.meta.spatial.mruk

import android.content.Context
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.toolkit.Point2D
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.TransformParent
import com.meta.spatial.toolkit.Triangulator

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

  /**
   * Flat x,y,z triples. normals match them one to one, uvs holds one u,v pair per vertex, and
   * indices holds vertex indices three per triangle.
   */
  private val positions = mutableListOf<Float>()
  private val normals = mutableListOf<Float>()
  private val uvs = mutableListOf<Float>()
  private val indices = mutableListOf<Int>()

  override fun invoke(entity: Entity): SceneMesh {
    val info = entity.getComponent<AnchorProcMeshInfo>()
    val anchor = entity.getComponent<TransformParent>().entity
    // requireNotNull throws when no material was registered for this entity.
    val material: SceneMaterial =
        when (val m = requireNotNull(AnchorProceduralMesh.getEntityToSceneMaterial()[entity])) {
          is ProceduralMeshMaterial.Mat -> m.material.generateSceneMaterial(entity, context)
          is ProceduralMeshMaterial.SceneMat -> m.sceneMaterial
        }
    // Clearing drops the geometry left over from the previous call.
    positions.clear()
    normals.clear()
    uvs.clear()
    indices.clear()

    val plane = anchor.tryGetComponent<MRUKPlane>()
    val volume = anchor.tryGetComponent<MRUKVolume>()
    // The global mesh applies only if a room lists this anchor and the anchor carries GLOBAL_MESH.
    // It then wins over any volume or plane.
    val globalMesh =
        mrukFeature.rooms.firstOrNull { it.anchors.contains(anchor) }?.globalMesh?.takeIf {
          anchor.getComponent<MRUKAnchor>().hasLabel(MRUKLabel.GLOBAL_MESH)
        }
    if (globalMesh != null) {
      positions.addAll(globalMesh.positions.toList())
      normals.addAll(globalMesh.normals.toList())
      // Each vertex gets a (0,0) UV, so 9 position floats (3 vertices) add 6 UV floats.
      repeat(globalMesh.positions.size / 3) { uvs.addAll(listOf(0f, 0f)) }
      indices.addAll(globalMesh.indices.toList())
    } else if (volume != null) {
      // A volume returns its box at once and leaves the buffers unused.
      return SceneMesh.box(volume.min, volume.max, material)
    } else if (plane != null) {
      addPlane(plane, holesOf(anchor, info), info)
    }

    // If no branch matched, the buffers are empty and the mesh has zero vertices.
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
    // With no labels, addPlane takes the plain triangulated path.
    val labels = info.cutHoleLabelsAsList
    if (labels.isEmpty()) {
      return emptyList()
    }
    // The inverse anchor transform maps each child pose into the anchor's plane space.
    val toAnchor = anchor.getComponent<Transform>().transform.inverse()
    return mrukAnchorChildren(anchor).mapNotNull { child ->
      val childPlane = child.tryGetComponent<MRUKPlane>() ?: return@mapNotNull null
      if (!child.getComponent<MRUKAnchor>().hasLabels(labels)) {
        return@mapNotNull null
      }
      val childPose = toAnchor * child.getComponent<Transform>().transform
      // A child rotated in the plane can map min past max, so both corners are sorted per axis
      // below. The z of the result is dropped.
      val a = childPose * Vector3(childPlane.min.x, childPlane.min.y, 0f)
      val b = childPose * Vector3(childPlane.max.x, childPlane.max.y, 0f)
      Pair(Vector2(minOf(a.x, b.x), minOf(a.y, b.y)), Vector2(maxOf(a.x, b.x), maxOf(a.y, b.y)))
    }
  }

  private fun addVertex(x: Float, y: Float, z: Float, normal: Vector3, u: Float, v: Float): Int {
    positions.addAll(listOf(x, y, z))
    normals.addAll(listOf(normal.x, normal.y, normal.z))
    uvs.addAll(listOf(u, v))
    // Returns the index of the vertex just added: 0 once the first vertex makes positions.size 3.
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
    // UV is the offset plus the point's fraction across the plane times the scale. With min.x -1,
    // size.x 2 and p.x 0, u is offset.x + 0.5 * scale.x.
    fun vertex(p: Vector2): Int =
        addVertex(
            p.x,
            p.y,
            0f,
            normal,
            info.planeUvOffset.x + (p.x - min.x) / size.x * info.planeUvScale.x,
            info.planeUvOffset.y + (p.y - min.y) / size.y * info.planeUvScale.y)

    // An empty boundary falls back to the min/max rectangle, listed min, (max.x, min.y), max,
    // (min.x, max.y).
    val boundary = plane.boundaryAsList.ifEmpty { listOf(min, Vector2(plane.max.x, min.y), plane.max, Vector2(min.x, plane.max.y)) }
    if (holes.isEmpty()) {
      // Triangulator indices count from the boundary's start, so they are shifted by the vertices
      // already present.
      val first = positions.size / 3
      boundary.forEach { vertex(it) }
      // Earcut's triangles are counter-clockwise, whichever way the boundary runs.
      Triangulator.triangulate(boundary.map { Point2D(it.x, it.y) }, emptyList()).indices.forEach {
        indices.add(first + it)
      }
      return
    }
    // With holes the plane is split into a grid along every hole edge; cells inside the boundary
    // and outside all holes become quads.
    val xs = (listOf(min.x, plane.max.x) + holes.flatMap { listOf(it.first.x, it.second.x) }).distinct().sorted()
    val ys = (listOf(min.y, plane.max.y) + holes.flatMap { listOf(it.first.y, it.second.y) }).distinct().sorted()
    for (i in 0 until xs.size - 1) {
      for (j in 0 until ys.size - 1) {
        // Only the cell centre is tested, with strict bounds against each hole.
        val center = Vector2((xs[i] + xs[i + 1]) / 2f, (ys[j] + ys[j + 1]) / 2f)
        val inHole =
            holes.any {
              center.x > it.first.x && center.x < it.second.x && center.y > it.first.y && center.y < it.second.y
            }
        if (inHole || !plane.isPositionInBoundary(center)) {
          continue
        }
        // Each kept cell adds four vertices of its own, and corners shared with neighbouring cells
        // are not merged.
        val a = vertex(Vector2(xs[i], ys[j]))
        val b = vertex(Vector2(xs[i + 1], ys[j]))
        val c = vertex(Vector2(xs[i + 1], ys[j + 1]))
        val d = vertex(Vector2(xs[i], ys[j + 1]))
        // Triangles a,b,c and a,c,d run counter-clockwise in x,y, matching the +z normal.
        indices.addAll(listOf(a, b, c, a, c, d))
      }
    }
  }
}
