/*
 * Describes a quad panel's size and pivot and derives its local bounding corners: the pivot
 * fractions shift the rectangle so the pivot sits at the origin, with a thin depth slab for the
 * panel and a thinner one for the box.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelShapeType

/** Represents a QUAD shaped panel. */
@SpatialSDKExperimentalAPI
public data class QuadConfigOptions2
public constructor(
    var height: Float = 0.75f,
    var width: Float = 1f,
    var pivotOffsetHeight: Float = 0.5f,
    var pivotOffsetWidth: Float = 0.5f,
) : GeometryConfigOptions2(PanelShapeType.QUAD) {
  // With the defaults (width 1, height 0.75, pivots 0.5) this gives (-0.5, -0.375, -0.001).
  public fun panelPositionMin(): Vector3 =
      Vector3(
          width * -pivotOffsetWidth,
          height * -pivotOffsetHeight,
          -0.001f,
      )

  // Each axis is the min plus the full width or height, so a pivot of 0 spans 0 to width; the
  // defaults give (0.5, 0.375, 0.001).
  public fun panelPositionMax(): Vector3 =
      Vector3(
          width * (-pivotOffsetWidth + 1f),
          height * (-pivotOffsetHeight + 1f),
          0.001f,
      )

  public fun boxPositionMin(): Vector3 =
      Vector3(width * -pivotOffsetWidth, height * -pivotOffsetHeight, -0.00001f)

  public fun boxPositionMax(): Vector3 =
      Vector3(
          width * (-pivotOffsetWidth + 1f),
          height * (-pivotOffsetHeight + 1f),
          0.00001f,
      )
}
