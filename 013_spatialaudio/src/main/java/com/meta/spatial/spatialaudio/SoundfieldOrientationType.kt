package com.meta.spatial.spatialaudio

import com.meta.spatial.core.DoNotStrip

/** Defines how the soundfield is positioned relative to the listener for spatial audio. */
@DoNotStrip
public enum class SoundfieldOrientationType {
  /** Soundfield position is determined by the spatial audio position of the entity. */
  POSITION,

  /** Y position is locked at 0. The xz position is determined by the entity position. */
  POSITION_Y_LOCKED,

  /** Soundfield position is always in front of the player. Only the orientation is used. */
  ORIENTATION_ONLY,
}
