package com.meta.spatial.uiset.slider.foundation

/**
 * Components of Slider.
 */
internal enum class SliderComponents {
  THUMB,
  TRACK,
}
