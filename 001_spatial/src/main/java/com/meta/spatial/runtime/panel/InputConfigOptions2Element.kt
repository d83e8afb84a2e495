/*
 * An immutable snapshot of eight panel input settings that builds or refreshes a mutable
 * InputConfigOptions2 node. Its defaults are that node's companion constants, so an element built
 * with no arguments yields a default node.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
data class InputConfigOptions2Element(
    val clickButtons: Int = InputConfigOptions2.DEFAULT_CLICK_BUTTONS,
    val grabButtons: Int = InputConfigOptions2.DEFAULT_GRAB_BUTTONS,
    val scrollXLeftButtons: Int = InputConfigOptions2.DEFAULT_SCROLL_X_LEFT_BUTTONS,
    val scrollXRightButtons: Int = InputConfigOptions2.DEFAULT_SCROLL_X_RIGHT_BUTTONS,
    val scrollYDownButtons: Int = InputConfigOptions2.DEFAULT_SCROLL_Y_DOWN_BUTTONS,
    val scrollYUpButtons: Int = InputConfigOptions2.DEFAULT_SCROLL_Y_UP_BUTTONS,
    val scrollXSpeed: Float = 1f,
    val scrollYSpeed: Float = 1f,
) : PanelConfigOptions2Element<InputConfigOptions2>() {
  /**
   * Arguments are passed by position, so they must stay in the node constructor's order; swapping
   * two Int fields would still compile but would put button masks under the wrong action.
   */
  override fun create(): InputConfigOptions2 =
      InputConfigOptions2(
          clickButtons,
          grabButtons,
          scrollXLeftButtons,
          scrollXRightButtons,
          scrollYDownButtons,
          scrollYUpButtons,
          scrollXSpeed,
          scrollYSpeed)

  /**
   * Overwrites all eight fields of an existing node in place, so that node keeps its identity
   * instead of being replaced.
   */
  override fun update(node: InputConfigOptions2) {
    node.clickButtons = clickButtons
    node.grabButtons = grabButtons
    node.scrollXLeftButtons = scrollXLeftButtons
    node.scrollXRightButtons = scrollXRightButtons
    node.scrollYDownButtons = scrollYDownButtons
    node.scrollYUpButtons = scrollYUpButtons
    node.scrollXSpeed = scrollXSpeed
    node.scrollYSpeed = scrollYSpeed
  }
}
