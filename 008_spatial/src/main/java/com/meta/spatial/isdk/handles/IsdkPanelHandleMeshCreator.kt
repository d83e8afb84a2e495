package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.DepthWrite
import com.meta.spatial.runtime.MaterialSidedness
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SortOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Utility class responsible for creating panel handle meshes for the ISDK panel resize and move
 * systems.
 */
object IsdkPanelHandleMeshCreator {

  /** Creates an edge mesh (quad) for panel resizing with proper shader setup. */
  fun createGrabbableEdgeMesh(): SceneMesh {
    val material =
        SceneMaterial.custom(
            "data/shaders/isdk/grab_handle_edge",
            arrayOf(
                SceneMaterialAttribute(
                    "colorFactor",
                    SceneMaterialDataType.Vector4,
                ),
                SceneMaterialAttribute("cursorState", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("highlightParams", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("fadeParams", SceneMaterialDataType.Vector4),
            ),
        )
    // Translucent sorting and blending with no depth write keep overlapping handles from hiding
    // one another. Double-sided keeps them visible from behind.
    material.setSortOrder(SortOrder.TRANSLUCENT)
    material.setBlendMode(BlendMode.TRANSLUCENT)
    material.setDepthWrite(DepthWrite.DISABLE)
    material.setSidedness(MaterialSidedness.DOUBLE_SIDED)
    // We always start invisible
    material.setAttribute("colorFactor", Vector4(0f))
    material.setAttribute("cursorState", Vector4(0f))
    material.setAttribute("highlightParams", Vector4(0f))
    material.setAttribute("fadeParams", Vector4(0f))
    // A unit quad centered at the origin, so the entity's scale sets the edge size directly.
    return SceneMesh.quad(Vector3(-0.5f, -0.5f, 0f), Vector3(0.5f, 0.5f, 0f), material)
  }

  /** Creates a corner mesh for panel grabbing with the specific shader and hardcoded dimensions. */
  fun createGrabbableCornerMesh(): SceneMesh {
    val material =
        SceneMaterial.custom(
            "data/shaders/isdk/grab_handle_corner",
            arrayOf(
                SceneMaterialAttribute("colorFactor", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("cursorState", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("highlightParams", SceneMaterialDataType.Vector4),
            ),
        )
    material.setSortOrder(SortOrder.TRANSLUCENT)
    material.setBlendMode(BlendMode.TRANSLUCENT)
    material.setDepthWrite(DepthWrite.DISABLE)
    material.setSidedness(MaterialSidedness.DOUBLE_SIDED)
    // We always start invisible
    material.setAttribute("colorFactor", Vector4(0f))
    material.setAttribute("cursorState", Vector4(0f))
    material.setAttribute("highlightParams", Vector4(0f))

    // A 90° arc fills the whole quadrant (0° to 90°), with outer radius 0.02 + 0.0025 = 0.0225.
    return createCornerArcMesh(
        arcDegrees = 90f,
        thickness = 0.0025f,
        innerRadius = 0.02f,
        segments = 10,
        material = material,
    )
  }

  /**
   * Creates a resize corner mesh.
   *
   * - Material: data/shaders/isdk/resize_corner
   * - Arc angle: 55°
   * - Thickness: 0.004
   * - Inner radius: 0.035
   * - Rounded corners with the default number of cap segments
   */
  fun createResizeCornerMesh(): SceneMesh {
    val material =
        SceneMaterial.custom(
            "data/shaders/isdk/resize_corner",
            arrayOf(
                SceneMaterialAttribute("color", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("thickness", SceneMaterialDataType.Vector4),
            ),
        )
    material.setSortOrder(SortOrder.TRANSLUCENT)
    material.setBlendMode(BlendMode.TRANSLUCENT)
    material.setDepthWrite(DepthWrite.DISABLE)
    material.setSidedness(MaterialSidedness.DOUBLE_SIDED)
    // We always start invisible
    material.setAttribute("color", Vector4(0f))
    material.setAttribute("thickness", Vector4(0f))

    // 55° leaves 17.5° on each side of the quadrant; outer radius is 0.035 + 0.004 = 0.039.
    return createCornerArcMesh(
        arcDegrees = 55f,
        thickness = 0.004f,
        innerRadius = 0.035f,
        segments = 10,
        roundedCorners = true,
        material = material,
    )
  }

  /**
   * Creates a corner arc mesh with optional rounded corners. The corner is centered at the origin
   * and rotated to point toward the upper-right.
   *
   * The arc is centered with an even angular buffer on both sides.
   *
   * @param arcDegrees The angular size of the arc in degrees
   * @param thickness The thickness of the arc
   * @param innerRadius The inner radius of the arc
   * @param segments Number of segments for the arc curve
   * @param material The SceneMaterial to apply to the mesh
   * @param roundedCorners Whether to add round caps at the arc endpoints
   * @param capSegments Number of segments per rounded cap
   */
  fun createCornerArcMesh(
      arcDegrees: Float,
      thickness: Float,
      innerRadius: Float,
      segments: Int = 10,
      material: SceneMaterial,
      roundedCorners: Boolean = false,
      capSegments: Int = 10,
  ): SceneMesh {
    val arcRad = Math.toRadians(arcDegrees.toDouble()).toFloat()

    // Center the arc in the upper-right quadrant (between UP and RIGHT)
    // This creates a symmetric buffer on both sides of the 45° diagonal
    val quarterTurn = (PI / 2).toFloat() // 90°
    // Centers the arc on the 45° diagonal. For 55° this gives 17.5° to 72.5°, and for 90° it gives
    // 0° to 90° with no buffer. Above 90° the start angle goes negative.
    val startAngle = (quarterTurn - arcRad) / 2f
    val endAngle = startAngle + arcRad

    val outerRadius = innerRadius + thickness
    val centerlineRadius = innerRadius + thickness / 2f
    val halfThickness = thickness / 2f

    // Calculate vertex counts
    // Arc vertices: (segments + 1) * 2 (each segment has inner and outer vertex)
    // Cap vertices: 2 caps * (capSegments + 2) each (center + segments + 1 perimeter)
    val arcVertexCount = (segments + 1) * 2
    // Each cap has one center vertex plus capSegments + 1 perimeter vertices. With 10 segments and
    // 10 cap segments: 22 arc + 24 cap = 46 vertices.
    val capVertexCount = if (roundedCorners) 2 * (capSegments + 2) else 0
    val totalVertexCount = arcVertexCount + capVertexCount

    // Calculate index counts
    // Arc triangles: segments * 2 triangles * 3 indices
    val arcIndexCount = segments * 6
    // Cap triangles: 2 caps * capSegments * 3 indices (triangle fan)
    val capIndexCount = if (roundedCorners) 2 * capSegments * 3 else 0
    // With 10 segments and 10 cap segments: 60 arc + 60 cap = 120 indices.
    val totalIndexCount = arcIndexCount + capIndexCount

    // Create arrays sized to actual vertex/index counts
    val vertices = FloatArray(totalVertexCount * 3)
    val normals = FloatArray(totalVertexCount * 3)
    val texcoords = FloatArray(totalVertexCount * 2)
    // -1 sets every bit, so every color channel is at its maximum.
    val colors = IntArray(totalVertexCount) { -1 }
    val indices = IntArray(totalIndexCount)

    var vertexIndex = 0
    var normalIndex = 0
    var texcoordIndex = 0
    var indexOffset = 0
    // Number of vertices emitted so far
    var vertexOffset = 0

    // Generate start cap (if rounded)
    if (roundedCorners) {
      val capAngle = startAngle
      val centerX = centerlineRadius * cos(capAngle)
      val centerY = centerlineRadius * sin(capAngle)

      // Direction vectors for UV calculation
      val radialDirX = cos(capAngle)
      val radialDirY = sin(capAngle)
      val tangentDirX = -sin(capAngle)
      val tangentDirY = cos(capAngle)

      // Center vertex
      vertices[vertexIndex++] = centerX
      vertices[vertexIndex++] = centerY
      vertices[vertexIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 1f
      texcoords[texcoordIndex++] = 0.5f
      // Cap vertices get a negative v: -0.5 at the center and -1.0 on the perimeter. Arc vertices
      // keep v in 0..1.
      texcoords[texcoordIndex++] = -0.5f

      // Perimeter vertices (semicircle facing away from arc)
      val capPerimeterStart = capAngle + PI.toFloat()
      for (i in 0..capSegments) {
        // segments and capSegments must be at least 1. With 0, t is 0/0 = NaN, which poisons every
        // position.
        val t = i.toFloat() / capSegments
        val perimeterAngle = capPerimeterStart + PI.toFloat() * t
        val vx = centerX + halfThickness * cos(perimeterAngle)
        val vy = centerY + halfThickness * sin(perimeterAngle)

        // The first and last perimeter vertices sit exactly on the arc's inner and outer vertices
        // at this angle. They stay separate vertices so they can carry cap texcoords.
        vertices[vertexIndex++] = vx
        vertices[vertexIndex++] = vy
        vertices[vertexIndex++] = 0f
        normals[normalIndex++] = 0f
        normals[normalIndex++] = 0f
        normals[normalIndex++] = 1f

        // UV calculation for SDF
        val relVx = vx - centerX
        val relVy = vy - centerY
        // Projects onto the radial axis: -halfThickness maps to u = 0 and +halfThickness to u = 1.
        // This matches the arc's inner u = 0 and outer u = 1, with 0.5 at the cap center.
        val uCap = (relVx * radialDirX + relVy * radialDirY) / thickness + 0.5f
        // Every perimeter vertex lies halfThickness from the center, so this always evaluates to
        // -1.0.
        val vCap = -0.5f - sqrt(relVx * relVx + relVy * relVy) / halfThickness * 0.5f
        texcoords[texcoordIndex++] = uCap
        texcoords[texcoordIndex++] = vCap
      }

      // Triangle fan indices
      val capStartVertex = vertexOffset
      // Perimeter vertices sit at offsets 1..capSegments+1 after the center, so i + 1 reaches the
      // last one.
      for (i in 1..capSegments) {
        indices[indexOffset++] = capStartVertex // center index
        indices[indexOffset++] = capStartVertex + i
        indices[indexOffset++] = capStartVertex + i + 1
      }

      // Must advance past this cap before the arc indices, or they would point into the cap's
      // vertices.
      vertexOffset += capSegments + 2
    }

    // This is capSegments + 2 with rounded corners, otherwise 0.
    val mainArcVertexStart = vertexOffset

    // Generate main arc vertices
    for (i in 0..segments) {
      // t runs 0..1 along the arc and doubles as the v texcoord.
      val t = i.toFloat() / segments
      val angle = startAngle + arcRad * t
      val cosA = cos(angle)
      val sinA = sin(angle)

      // Inner vertex
      vertices[vertexIndex++] = innerRadius * cosA
      vertices[vertexIndex++] = innerRadius * sinA
      vertices[vertexIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 1f
      texcoords[texcoordIndex++] = 0f
      texcoords[texcoordIndex++] = t

      // Outer vertex
      vertices[vertexIndex++] = outerRadius * cosA
      vertices[vertexIndex++] = outerRadius * sinA
      vertices[vertexIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 1f
      texcoords[texcoordIndex++] = 1f
      texcoords[texcoordIndex++] = t
    }

    // Generate main arc indices
    for (i in 0 until segments) {
      // Each quad spans steps i and i+1, so baseIndex + 3 is the outer vertex of the next step.
      val baseIndex = mainArcVertexStart + i * 2

      // Triangle 1: inner start, outer start, inner end
      indices[indexOffset++] = baseIndex
      indices[indexOffset++] = baseIndex + 1
      indices[indexOffset++] = baseIndex + 2

      // Triangle 2: outer start, outer end, inner end
      indices[indexOffset++] = baseIndex + 1
      indices[indexOffset++] = baseIndex + 3
      indices[indexOffset++] = baseIndex + 2
    }

    // The end cap's fan indices are computed from this offset, so it must include every arc
    // vertex.
    vertexOffset += (segments + 1) * 2

    // Generate end cap (if rounded)
    if (roundedCorners) {
      val capAngle = endAngle
      val centerX = centerlineRadius * cos(capAngle)
      val centerY = centerlineRadius * sin(capAngle)

      // Direction vectors for UV calculation
      val radialDirX = cos(capAngle)
      val radialDirY = sin(capAngle)

      // Center vertex
      vertices[vertexIndex++] = centerX
      vertices[vertexIndex++] = centerY
      vertices[vertexIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 1f
      texcoords[texcoordIndex++] = 0.5f
      texcoords[texcoordIndex++] = -0.5f

      // Perimeter vertices (semicircle facing away from arc)
      val capPerimeterStart = capAngle
      for (i in 0..capSegments) {
        val t = i.toFloat() / capSegments
        val perimeterAngle = capPerimeterStart + PI.toFloat() * t
        val vx = centerX + halfThickness * cos(perimeterAngle)
        val vy = centerY + halfThickness * sin(perimeterAngle)

        vertices[vertexIndex++] = vx
        vertices[vertexIndex++] = vy
        vertices[vertexIndex++] = 0f
        normals[normalIndex++] = 0f
        normals[normalIndex++] = 0f
        normals[normalIndex++] = 1f

        // UV calculation for SDF
        val relVx = vx - centerX
        val relVy = vy - centerY
        val uCap = (relVx * radialDirX + relVy * radialDirY) / thickness + 0.5f
        val vCap = -0.5f - sqrt(relVx * relVx + relVy * relVy) / halfThickness * 0.5f
        texcoords[texcoordIndex++] = uCap
        texcoords[texcoordIndex++] = vCap
      }

      // Triangle fan indices
      val capStartVertex = vertexOffset
      for (i in 1..capSegments) {
        indices[indexOffset++] = capStartVertex
        indices[indexOffset++] = capStartVertex + i
        indices[indexOffset++] = capStartVertex + i + 1
      }
    }

    // A single material range covers all indices, arc and caps alike.
    return SceneMesh.meshWithMaterials(
        vertices,
        normals,
        texcoords,
        colors,
        indices,
        materialRanges = intArrayOf(0, totalIndexCount),
        materials = arrayOf(material),
        createBVH = false,
    )
  }
}
