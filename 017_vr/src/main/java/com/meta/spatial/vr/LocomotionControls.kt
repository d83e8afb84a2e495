package com.meta.spatial.vr

/** Which controllers (Left/Right) or both can perform locomotion (movement) */
enum class LocomotionControls {
  /** Only the left controller can be used */
  Left,
  /** Only the right controller can be used */
  Right,
  /**
   * Both controllers can be used, but only one at a time (other must be unused to perform a locomotion)
   */
  LeftAndRight,
}
