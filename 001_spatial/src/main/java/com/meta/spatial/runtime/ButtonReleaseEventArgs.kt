/*
 * Builds the event for a released controller button. It carries the hit info and the released
 * button under the event name "buttonrelease". Callers hand the raw changed-button value to
 * fromHitInfo, which maps it to a ControllerButton and builds the event around the given
 * DataModel.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

/**
 * The dataModel parameter is not kept as a property here; it is passed only to the EventArgs base.
 */
class ButtonReleaseEventArgs(
    val hitInfo: HitInfo,
    val button: ControllerButton,
    dataModel: DataModel,
) : EventArgs(EVENT_NAME, dataModel) {
  companion object {
    /**
     * Name given to the EventArgs base constructor for every instance of this class.
     */
    const val EVENT_NAME: String = "buttonrelease"

    fun fromHitInfo(
        hitInfo: HitInfo,
        dataModel: DataModel,
        changed: Int,
    ): ButtonReleaseEventArgs {
      val button: ControllerButton =
          when (changed) {
            ButtonBits.buttonA -> ControllerButton.A
            ButtonBits.buttonB -> ControllerButton.B
            ButtonBits.buttonX -> ControllerButton.X
            ButtonBits.buttonY -> ControllerButton.Y
            ButtonBits.buttonTriggerL -> ControllerButton.LeftTrigger
            ButtonBits.buttonTriggerR -> ControllerButton.RightTrigger
            ButtonBits.buttonSqueezeL -> ControllerButton.LeftSqueeze
            ButtonBits.buttonSqueezeR -> ControllerButton.RightSqueeze
            ButtonBits.buttonThumbLL -> ControllerButton.LeftThumbLeft
            ButtonBits.buttonThumbLR -> ControllerButton.LeftThumbRight
            ButtonBits.buttonThumbRL -> ControllerButton.RightThumbLeft
            ButtonBits.buttonThumbRR -> ControllerButton.RightThumbRight
            ButtonBits.buttonThumbLU -> ControllerButton.LeftThumbUp
            ButtonBits.buttonThumbLD -> ControllerButton.LeftThumbDown
            ButtonBits.buttonThumbRU -> ControllerButton.RightThumbUp
            ButtonBits.buttonThumbRD -> ControllerButton.RightThumbDown
            ButtonBits.buttonThumbLClick -> ControllerButton.LeftThumbClick
            ButtonBits.buttonThumbRClick -> ControllerButton.RightThumbClick
            ButtonBits.buttonThumbLTouch -> ControllerButton.LeftThumbTouch
            ButtonBits.buttonThumbRTouch -> ControllerButton.RightThumbTouch
            // Touch bits map to ControllerButton entries separate from the press bits, so
            // releasing a touch is reported apart from releasing the matching press.
            ButtonBits.buttonATouch -> ControllerButton.ATouch
            ButtonBits.buttonBTouch -> ControllerButton.BTouch
            ButtonBits.buttonXTouch -> ControllerButton.XTouch
            ButtonBits.buttonYTouch -> ControllerButton.YTouch
            ButtonBits.buttonTriggerLTouch -> ControllerButton.LeftTriggerTouch
            ButtonBits.buttonTriggerRTouch -> ControllerButton.RightTriggerTouch
            ButtonBits.buttonThumbLRest -> ControllerButton.LeftThumbRest
            ButtonBits.buttonThumbRRest -> ControllerButton.RightThumbRest
            ButtonBits.buttonMenu -> ControllerButton.MenuButton
            ButtonBits.buttonSystem -> ControllerButton.SystemButton
            else -> TODO("unhandled changed value $changed")
          }
      return ButtonReleaseEventArgs(hitInfo, button, dataModel)
    }
  }
}
