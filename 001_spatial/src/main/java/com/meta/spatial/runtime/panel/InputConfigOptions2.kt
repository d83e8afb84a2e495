package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.ButtonBits

/**
 * Input configuration for Panel.
 *
 * @param clickButtons Specify which controller buttons trigger click events. See [ButtonBits] for
 *   button constants. Use bitwise OR (`or`) to trigger click events for multiple buttons. Defaults
 *   to:
 * - [ButtonBits.buttonA]
 * - [ButtonBits.buttonX]
 * - [ButtonBits.buttonTriggerL]
 * - [ButtonBits.buttonTriggerR]
 * @param grabButtons Specify which controller buttons trigger grab events. See [ButtonBits] for
 *   button constants. Use bitwise OR (`or`) to trigger grab events for multiple buttons. Defaults
 *   to:
 * - [ButtonBits.buttonSqueezeL]
 * - [ButtonBits.buttonSqueezeR]
 */
@SpatialSDKExperimentalAPI
data class InputConfigOptions2(
    var clickButtons: Int = DEFAULT_CLICK_BUTTONS,
    var grabButtons: Int = DEFAULT_GRAB_BUTTONS,
    var scrollXLeftButtons: Int = DEFAULT_SCROLL_X_LEFT_BUTTONS,
    var scrollXRightButtons: Int = DEFAULT_SCROLL_X_RIGHT_BUTTONS,
    var scrollYDownButtons: Int = DEFAULT_SCROLL_Y_DOWN_BUTTONS,
    var scrollYUpButtons: Int = DEFAULT_SCROLL_Y_UP_BUTTONS,
    var scrollXSpeed: Float = 1f,
    var scrollYSpeed: Float = 1f,
) : PanelConfigOptions2.Node() {
  /**
   * Each default is a bit mask of ButtonBits flags, and a button belongs to a set when its bit is
   * set. Nothing stops one bit from appearing in several sets.
   */
  companion object {
    val DEFAULT_CLICK_BUTTONS =
        ButtonBits.buttonA.or(ButtonBits.buttonX).or(ButtonBits.buttonTriggerL.or(ButtonBits.buttonTriggerR))
    /**
     * Both squeeze bits are set, so either hand can grab.
     */
    val DEFAULT_GRAB_BUTTONS = ButtonBits.buttonSqueezeR.or(ButtonBits.buttonSqueezeL)
    /**
     * Each scroll direction combines the matching L and R thumbstick bits, so either stick
     * scrolls.
     */
    val DEFAULT_SCROLL_Y_DOWN_BUTTONS = ButtonBits.buttonThumbLD.or(ButtonBits.buttonThumbRD)
    val DEFAULT_SCROLL_Y_UP_BUTTONS = ButtonBits.buttonThumbLU.or(ButtonBits.buttonThumbRU)
    val DEFAULT_SCROLL_X_LEFT_BUTTONS = ButtonBits.buttonThumbLL.or(ButtonBits.buttonThumbRL)
    val DEFAULT_SCROLL_X_RIGHT_BUTTONS = ButtonBits.buttonThumbLR.or(ButtonBits.buttonThumbRR)
  }
}
