/*
 * Carries panel resolution values into a ResolutionConfigOptions2 node, either building one in
 * create or overwriting every field of one in update.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
data class ResolutionConfigOptions2Element(
    val heightInPx: Int = 0,
    val widthInPx: Int = 0,
    val heightInDp: Float = 0.0f,
    val widthInDp: Float = 0.0f,
    val dpi: Int = 288,
    val ratio: Float = 0f,
    val fractionOfScreen: Float = 0.5f,
) : PanelConfigOptions2Element<ResolutionConfigOptions2>() {
  override fun create(): ResolutionConfigOptions2 =
      ResolutionConfigOptions2(
          heightInPx_ = heightInPx,
          widthInPx_ = widthInPx,
          heightInDp = heightInDp,
          widthInDp = widthInDp,
          dpi = dpi,
          ratio = ratio,
          fractionOfScreen = fractionOfScreen,
      )

  override fun update(node: ResolutionConfigOptions2) {
    // The setter stores into heightInPx_, so 0 lets the node derive height from dp or ratio again.
    node.heightInPx = heightInPx
    node.widthInPx = widthInPx
    node.heightInDp = heightInDp
    node.widthInDp = widthInDp
    node.dpi = dpi
    // Stored as given; a value below 0.0001 becomes 0.75 only when the node's height is read.
    node.ratio = ratio
    node.fractionOfScreen = fractionOfScreen
  }
}
