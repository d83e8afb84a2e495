/*
 * Gives every controller input its own bit of an Int, whether a press, a touch, a thumbstick
 * direction or rest, or the menu and system buttons, so a whole controller state fits in one
 * bitmask, then ORs those bits into per-hand and per-kind masks. Bits 0 through 29 are each used
 * exactly once, and left and right inputs interleave rather than sitting in separate ranges, so
 * test a hand with its mask, not by bit position.
 */
package com.meta.spatial.runtime

/**
 * Bits for joypad buttons, usable as a bitmask
 */
object ButtonBits {
  // Left
  val buttonX = 1 shl 2
  val buttonY = 1 shl 3
  val buttonTriggerL = 1 shl 4
  val buttonThumbLL = 1 shl 8
  val buttonThumbLR = 1 shl 9
  val buttonThumbLU = 1 shl 12
  val buttonThumbLD = 1 shl 13
  val buttonThumbLClick = 1 shl 16
  val buttonThumbLTouch = 1 shl 18
  val buttonXTouch = 1 shl 22
  val buttonYTouch = 1 shl 23
  val buttonTriggerLTouch = 1 shl 24
  val buttonThumbLRest = 1 shl 26
  val buttonMenu = 1 shl 28
  val buttonSqueezeL = 1 shl 6

  // Right
  val buttonA = 1 shl 0
  val buttonB = 1 shl 1
  val buttonTriggerR = 1 shl 5
  val buttonSqueezeR = 1 shl 7
  val buttonThumbRL = 1 shl 10
  val buttonThumbRR = 1 shl 11
  val buttonThumbRU = 1 shl 14
  val buttonThumbRD = 1 shl 15
  val buttonThumbRClick = 1 shl 17
  val buttonThumbRTouch = 1 shl 19
  val buttonATouch = 1 shl 20
  val buttonBTouch = 1 shl 21
  val buttonTriggerRTouch = 1 shl 25
  val buttonThumbRRest = 1 shl 27
  val buttonSystem = 1 shl 29

  /**
   * Masks for groups of buttons on a controller
   */
  val leftButtonClickMask =
      buttonX or buttonY or buttonTriggerL or buttonThumbLClick or buttonSqueezeL
  val leftButtonTouchMask =
      buttonThumbLTouch or buttonXTouch or buttonYTouch or buttonTriggerLTouch
  val leftThumbMotionMask =
      buttonThumbLL or buttonThumbLR or buttonThumbLU or buttonThumbLD or buttonThumbLRest
  val leftButtonMask = leftButtonClickMask or leftButtonTouchMask or leftThumbMotionMask or buttonMenu

  val rightButtonClickMask =
      buttonA or buttonB or buttonTriggerR or buttonThumbRClick or buttonSqueezeR
  val rightButtonTouchMask =
      buttonThumbRTouch or buttonATouch or buttonBTouch or buttonTriggerRTouch
  val rightThumbMotionMask =
      buttonThumbRL or buttonThumbRR or buttonThumbRU or buttonThumbRD or buttonThumbRRest
  val rightButtonMask =
      rightButtonClickMask or rightButtonTouchMask or rightThumbMotionMask or buttonSystem

  /**
   * Equals 0x300FF: bits 0 through 7 plus the two thumbstick clicks at bits 16 and 17.
   */
  val allButtonClickMask = leftButtonClickMask or rightButtonClickMask
  /**
   * Covers all 30 assigned bits, 0x3FFFFFFF; none of these constants set bit 30 or 31.
   */
  val allButtonMask = leftButtonMask or rightButtonMask
}
