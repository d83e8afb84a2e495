/*
 * Turns one changed bit from ButtonBits into a ControllerButton and packages it with the HitInfo
 * and DataModel as a "buttondown" EventArgs. Callers build the event through fromHitInfo, which
 * maps each of the 30 defined bits to one enum value by exact equality.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

/**
 * An event raised when a controller button is pressed.
 */
class ButtonDownEventArgs(val hitInfo: HitInfo, val button: ControllerButton, dataModel: DataModel) :
    EventArgs(EVENT_NAME, dataModel) {
  companion object {
    const val EVENT_NAME = "buttondown"

    // `changed` must hold exactly one bit from ButtonBits
    fun fromHitInfo(hitInfo: HitInfo, dataModel: DataModel, changed: Int): ButtonDownEventArgs {
      // The match compares the whole Int, so zero or a value with several bits set, such as
      // buttonA or buttonB (3), matches no branch and falls to the else; a change of several
      // buttons must be split into one call per bit.
      val button =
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
            // Touch and rest bits get their own ControllerButton values, so passing
            // buttonThumbLTouch (bit 18) yields LeftThumbTouch, not the LeftThumbClick that bit 16
            // yields.
            ButtonBits.buttonThumbLTouch -> ControllerButton.LeftThumbTouch
            ButtonBits.buttonThumbRTouch -> ControllerButton.RightThumbTouch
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

      return ButtonDownEventArgs(hitInfo, button, dataModel)
    }
  }
}
