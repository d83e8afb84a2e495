package com.meta.spatial.vr

/**
 * Collection of possible locomote states.
 * Internal group.
 *
 * @hide
 */
enum class LocomoteState {
  None,
  MovingLeftHand,
  MovingRightHand,
  Rotating,
  Disabled,
}
