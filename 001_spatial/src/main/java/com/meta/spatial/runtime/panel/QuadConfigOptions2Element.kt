/*
 * Immutable quad config element whose create builds a QuadConfigOptions2 from its four values and
 * whose update copies them onto an existing node; its defaults match QuadConfigOptions2, so a
 * default element builds a default quad.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
data class QuadConfigOptions2Element
public constructor(
    val height: Float = 0.75f,
    val width: Float = 1f,
    val pivotOffsetHeight: Float = 0.5f,
    val pivotOffsetWidth: Float = 0.5f,
) : PanelConfigOptions2Element<QuadConfigOptions2>() {

  override fun create(): QuadConfigOptions2 =
      QuadConfigOptions2(
          height = height,
          width = width,
          pivotOffsetHeight = pivotOffsetHeight,
          pivotOffsetWidth = pivotOffsetWidth,
      )

  // All four fields are overwritten, so defaults replace any values the node held.
  override fun update(node: QuadConfigOptions2) {
    node.height = height
    node.width = width
    node.pivotOffsetHeight = pivotOffsetHeight
    node.pivotOffsetWidth = pivotOffsetWidth
  }
}
