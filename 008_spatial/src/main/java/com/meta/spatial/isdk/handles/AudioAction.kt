package com.meta.spatial.isdk.handles

/**
 * Chooses whether a handle's sound plays on grab or on drop.
 */
enum class AudioAction {
  /** Audio will play when handle is grabbed. */
  GRAB,

  /** Audio will play when handle is dropped. */
  DROP,
}
