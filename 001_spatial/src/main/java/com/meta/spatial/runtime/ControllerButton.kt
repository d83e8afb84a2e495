/*
 * Lists the controller inputs a button event can name: face buttons, triggers, squeezes,
 * thumbstick directions, clicks, touch and rest sensors, and the menu and system buttons.
 */
package com.meta.spatial.runtime

public enum class ControllerButton {
  A,
  B,
  X,
  Y,
  RightTrigger,
  LeftTrigger,
  RightSqueeze,
  LeftSqueeze,
  LeftThumbLeft,
  LeftThumbRight,
  RightThumbLeft,
  RightThumbRight,
  LeftThumbUp,
  LeftThumbDown,
  RightThumbUp,
  RightThumbDown,
  LeftThumbClick,
  RightThumbClick,
  LeftThumbTouch,
  RightThumbTouch,
  ATouch,
  BTouch,
  XTouch,
  YTouch,
  LeftTriggerTouch,
  RightTriggerTouch,
  LeftThumbRest,
  RightThumbRest,
  MenuButton,
  SystemButton,
}
