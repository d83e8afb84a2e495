package com.meta.spatial.toolkit

/** Describes how the host decodes stereo content for a StereoCanvas panel. */
enum class StereoCanvasLayout {
  /** Same image for both eyes (2D content). */
  Mono,

  /** Left eye on the left half of the texture, right eye on the right half. */
  SideBySide,

  /** Left eye on the top half of the texture, right eye on the bottom half. */
  TopBottom,
}
