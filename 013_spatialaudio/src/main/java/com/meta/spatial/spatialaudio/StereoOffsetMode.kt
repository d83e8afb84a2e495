package com.meta.spatial.spatialaudio

import com.meta.spatial.core.DoNotStrip

/** Determines how the stereo offsets of a stereo audio session are interpreted. */
@DoNotStrip
public enum class StereoOffsetMode {
  /** The stereo offsets are interpreted in world space */
  WORLD_SPACE,

  /** The stereo offsets are interpreted in local space of the entity. */
  LOCAL_SPACE,

  /** The stereo sprites move around with the entity. */
  HEAD_LOCKED,

  /** The stereo sprites move in a relative fashion based on local space of the head entity. */
  HEAD_RELATIVE,
}
