/*
 * Maps each slider style to three fixed sizes in dp: track height, icon size and touch indicator
 * size.
 */
package com.meta.spatial.uiset.slider.foundation

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Styles of Slider.
 */
public enum class SliderStyle {
  LARGE,
  MEDIUM,
  SMALL;

  public fun trackHeight(): Dp =
      when (this) {
        LARGE -> 40.dp
        MEDIUM -> 28.dp
        SMALL -> 8.dp
      }

  public fun iconSize(): Dp =
      when (this) {
        LARGE -> 24.dp
        // MEDIUM and SMALL both return 0 dp here. Only LARGE has a nonzero icon size (24 dp).
        MEDIUM -> 0.dp
        SMALL -> 0.dp
      }

  public fun touchIndicatorSize(): Dp =
      when (this) {
        LARGE -> 32.dp
        MEDIUM -> 20.dp
        SMALL -> 6.dp
      }
}
