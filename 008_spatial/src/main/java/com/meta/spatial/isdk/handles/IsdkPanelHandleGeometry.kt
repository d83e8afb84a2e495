/*
 * Computes the size and position of each panel handle segment from a PanelConfig.
 * calculateGeometryForSegments builds one bounding rectangle around the scaled, outset panel. It
 * then sends each requested segment type to an edge, grab-corner or resize-corner helper, which
 * places the segment relative to that rectangle's origin. The helpers are pure and read only their
 * arguments, so any subset of segments can be requested. Types no branch handles fall back to zero
 * vectors or a default SegmentGeometry.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.isdk.HandleSegmentType

/** Calculates scaled geometry for the panel handle. */
internal object IsdkPanelHandleGeometry {

  // Corner handle constants
  private const val CORNER_INSET: Float = 0.015f

  /** Calculate geometry for specific segment types only. */
  fun calculateGeometryForSegments(
      segmentTypes: Set<HandleSegmentType>,
      config: PanelConfig,
  ): Map<HandleSegmentType, SegmentGeometry> {
    // An empty request skips the bounding-rect math and returns an empty map, not a map of
    // defaults.
    if (segmentTypes.isEmpty()) return emptyMap()

    // Precompute all scaled values needed by any segment
    val boundingRect = calculateBoundingRect(config)
    // Thickness and the extra outward gap are fixed base values scaled per axis. A scaleFactor of
    // (2, 1) gives 0.005 and 0.04 on x but 0.0025 and 0.02 on y.
    val scaledThicknessX = 0.0025f * config.scaleFactor.x
    val scaledThicknessY = 0.0025f * config.scaleFactor.y
    val scaledOutsetX = 0.02f * config.scaleFactor.x
    val scaledOutsetY = 0.02f * config.scaleFactor.y

    // Calculate geometry for each requested segment type
    return segmentTypes.associateWith { segmentType ->
      when {
        // Branches are tested in order, so a type matching more than one flag takes the first
        // match. Edges are offset by half their thickness so the bar's inner side, not its center,
        // sits at the outset gap.
        segmentType.isGrabEdge() -> {
          SegmentGeometry(
              size =
                  calculateEdgeSize(
                      segmentType,
                      boundingRect,
                      scaledThicknessX,
                      scaledThicknessY,
                  ),
              offset =
                  calculateEdgeOffset(
                      segmentType,
                      boundingRect,
                      scaledThicknessX * 0.5f,
                      scaledThicknessY * 0.5f,
                      scaledOutsetX,
                      scaledOutsetY,
                  ),
          )
        }

        // Grab and resize corners share one sizing rule but differ in placement: grab corners sit
        // on the rectangle's corners, resize corners are pulled inward.
        segmentType.isGrabCorner() -> {
          SegmentGeometry(
              size = calculateCornerSize(segmentType, config.scaleFactor),
              offset = calculateCornerOffset(segmentType, boundingRect),
          )
        }

        segmentType.isResizeCorner() -> {
          SegmentGeometry(
              size = calculateCornerSize(segmentType, config.scaleFactor),
              offset =
                  calculateResizeCornerOffset(
                      segmentType,
                      boundingRect,
                      config.scaleFactor,
                  ),
          )
        }

        else -> SegmentGeometry()
      }
    }
  }

  /** Calculate bounding rectangle - shared by edges and corners. */
  private fun calculateBoundingRect(config: PanelConfig): BoundingRect {
    val panelSize =
        Vector2(
            config.panelScale.x * config.dimensions.x,
            config.panelScale.y * config.dimensions.y,
        )
    // Outset components act as left (x), top (y), right (z) and bottom (w). x and z are scaled by
    // scaleFactor.x, and y and w by scaleFactor.y.
    val scaledOutset =
        Vector4(
            config.outset.x * config.scaleFactor.x,
            config.outset.y * config.scaleFactor.y,
            config.outset.z * config.scaleFactor.x,
            config.outset.w * config.scaleFactor.y,
        )
    // Uneven outsets shift the center toward the larger side by half the difference. With scale 1,
    // left 0.1 and right 0.3, x moves by +0.1, and a 1-wide panel then spans -0.6 to 0.8, a width
    // of 1.4. Depth is the negated zOffset.
    val center =
        Vector3(
            config.localOffset.x + (scaledOutset.z - scaledOutset.x) / 2f,
            config.localOffset.y + (scaledOutset.y - scaledOutset.w) / 2f,
            -config.zOffset,
        )
    val size =
        Vector2(
            panelSize.x + scaledOutset.x + scaledOutset.z,
            panelSize.y + scaledOutset.y + scaledOutset.w,
        )

    return BoundingRect(center, size)
  }

  /** Calculate size for edge segments. */
  private fun calculateEdgeSize(
      segmentType: HandleSegmentType,
      boundingRect: BoundingRect,
      scaledThicknessX: Float,
      scaledThicknessY: Float,
  ): Vector2 =
      when (segmentType) {
        // Horizontal bars take the rectangle's full width and the y thickness, vertical bars the x
        // thickness and full height, and any other type gets a zero size.
        HandleSegmentType.FRONT_FACE_TOP,
        HandleSegmentType.FRONT_FACE_BOTTOM ->
            Vector2(boundingRect.dimensions.x, scaledThicknessY) // Horizontal bars

        HandleSegmentType.FRONT_FACE_LEFT,
        HandleSegmentType.FRONT_FACE_RIGHT ->
            Vector2(scaledThicknessX, boundingRect.dimensions.y) // Vertical bars

        else -> Vector2(0f, 0f)
      }

  /** Calculate offset for edge segments. */
  private fun calculateEdgeOffset(
      segmentType: HandleSegmentType,
      boundingRect: BoundingRect,
      halfThicknessX: Float,
      halfThicknessY: Float,
      scaledOutsetX: Float,
      scaledOutsetY: Float,
  ): Vector3 {
    val halfWidth = boundingRect.dimensions.x * 0.5f
    val halfHeight = boundingRect.dimensions.y * 0.5f

    val localOffset =
        when (segmentType) {
          // With scale 1 and a bounding height of 1, the top bar's center is 0.5 + 0.00125 + 0.02
          // = 0.52125 above the origin; the bottom bar mirrors it with the sign flipped.
          HandleSegmentType.FRONT_FACE_TOP -> {
            Vector3(0f, halfHeight + halfThicknessY + scaledOutsetY, 0f)
          }

          HandleSegmentType.FRONT_FACE_BOTTOM -> {
            Vector3(0f, -(halfHeight + halfThicknessY + scaledOutsetY), 0f)
          }

          HandleSegmentType.FRONT_FACE_LEFT -> {
            Vector3(-(halfWidth + halfThicknessX + scaledOutsetX), 0f, 0f)
          }

          HandleSegmentType.FRONT_FACE_RIGHT -> {
            Vector3(halfWidth + halfThicknessX + scaledOutsetX, 0f, 0f)
          }

          else -> Vector3(0f, 0f, 0f)
        }

    // Offsets are local to the bounding rect, so adding its origin carries in the outset shift and
    // the -zOffset depth.
    return boundingRect.origin + localOffset
  }

  /** Calculate size for corner segments. */
  private fun calculateCornerSize(
      segmentType: HandleSegmentType,
      baseScale: Vector2,
  ): Vector2 {
    // The sign pair points from the panel toward each corner; an unlisted type returns a zero size
    // at once instead of reaching the multiply.
    val signMultiplier =
        when (segmentType) {
          HandleSegmentType.CORNER_TOP_LEFT,
          HandleSegmentType.RESIZE_CORNER_TOP_LEFT,
          -> Vector2(-1f, 1f) // Left and up

          HandleSegmentType.CORNER_TOP_RIGHT,
          HandleSegmentType.RESIZE_CORNER_TOP_RIGHT,
          -> Vector2(1f, 1f) // Right and up

          HandleSegmentType.CORNER_BOTTOM_RIGHT,
          HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT,
          -> Vector2(1f, -1f) // Right and down

          HandleSegmentType.CORNER_BOTTOM_LEFT,
          HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT,
          -> Vector2(-1f, -1f) // Left and down

          else -> return Vector2(0f, 0f)
        }

    // Top-left with scaleFactor (2, 1), for example, multiplies (2, 1) by (-1, 1).
    return baseScale * signMultiplier
  }

  /** Calculate offset for grab corner segments. */
  private fun calculateCornerOffset(
      segmentType: HandleSegmentType,
      boundingRect: BoundingRect,
  ): Vector3 {
    val halfWidth = boundingRect.dimensions.x * 0.5f
    val halfHeight = boundingRect.dimensions.y * 0.5f

    val localOffset =
        when (segmentType) {
          HandleSegmentType.CORNER_TOP_LEFT -> Vector3(-halfWidth, halfHeight, 0f)

          HandleSegmentType.CORNER_TOP_RIGHT -> Vector3(halfWidth, halfHeight, 0f)

          HandleSegmentType.CORNER_BOTTOM_RIGHT -> Vector3(halfWidth, -halfHeight, 0f)

          HandleSegmentType.CORNER_BOTTOM_LEFT -> Vector3(-halfWidth, -halfHeight, 0f)

          else -> Vector3(0f, 0f, 0f)
        }

    return boundingRect.origin + localOffset
  }

  /** Calculate offset for resize corner segments, inset from the bounding corners. */
  private fun calculateResizeCornerOffset(
      segmentType: HandleSegmentType,
      boundingRect: BoundingRect,
      scaleFactor: Vector2,
  ): Vector3 {
    val halfWidth = boundingRect.dimensions.x * 0.5f
    val halfHeight = boundingRect.dimensions.y * 0.5f
    // The inset scales per axis and moves each resize corner toward the center. With halfWidth 0.5
    // and scaleFactor.x 2, insetX is 0.03, so right-side resize corners sit at x 0.47.
    val insetX = CORNER_INSET * scaleFactor.x
    val insetY = CORNER_INSET * scaleFactor.y

    val localOffset =
        when (segmentType) {
          HandleSegmentType.RESIZE_CORNER_TOP_LEFT ->
              Vector3(-halfWidth + insetX, halfHeight - insetY, 0f)

          HandleSegmentType.RESIZE_CORNER_TOP_RIGHT ->
              Vector3(halfWidth - insetX, halfHeight - insetY, 0f)

          HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT ->
              Vector3(halfWidth - insetX, -halfHeight + insetY, 0f)

          HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT ->
              Vector3(-halfWidth + insetX, -halfHeight + insetY, 0f)

          else -> Vector3(0f, 0f, 0f)
        }

    return boundingRect.origin + localOffset
  }
}
