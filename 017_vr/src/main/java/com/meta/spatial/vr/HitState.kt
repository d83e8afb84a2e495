package com.meta.spatial.vr

/**
 * Collection of states that input sources can be in.
 * Internal group.
 *
 * @hide
 */
enum class HitState {
  IDLE_UP,
  IDLE_DOWN,
  HOVER,
  HOVER_PRESSED,
  PRESSED,
  HELD_OUTSIDE,
  /**
   * Set on release; the following update clicks and returns to IDLE_UP.
   */
  FIRE,
}
