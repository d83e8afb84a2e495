/*
 * Holds the colors for a slider's icon and its active and inactive track, and compares them by
 * value. copy swaps in only the colors that are specified, and trackColor picks one of the two
 * track colors from an active flag.
 */
package com.meta.spatial.uiset.slider.foundation

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse

/**
 * Color for slider icon, active track, and inactive track.
 */
@Immutable
class SliderColors(
    val iconColor: Color,
    val activeTrackColor: Color,
    val inactiveTrackColor: Color,
) {
  /**
   * Each argument goes through takeOrElse, so a Color.Unspecified argument keeps the current
   * color. For example, copy(iconColor = Color.Unspecified) returns the same three colors.
   */
  fun copy(
      iconColor: Color = this.iconColor,
      activeTrackColor: Color = this.activeTrackColor,
      inactiveTrackColor: Color = this.inactiveTrackColor,
  ): SliderColors =
      SliderColors(
          iconColor.takeOrElse { this.iconColor },
          activeTrackColor.takeOrElse { this.activeTrackColor },
          inactiveTrackColor.takeOrElse { this.inactiveTrackColor },
      )

  @Stable internal fun iconColor(): Color = iconColor

  @Stable
  internal fun trackColor(active: Boolean): Color =
      if (active) {
        activeTrackColor
      } else {
        inactiveTrackColor
      }

  /**
   * Two instances are equal when all three colors match, even if they are different objects.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SliderColors) return false
    if (iconColor != other.iconColor) return false
    if (activeTrackColor != other.activeTrackColor) return false
    if (inactiveTrackColor != other.inactiveTrackColor) return false

    return true
  }

  override fun hashCode(): Int {
    var result = iconColor.hashCode()
    result = 31 * result + activeTrackColor.hashCode()
    result = 31 * result + inactiveTrackColor.hashCode()
    result = 31 * result + iconColor.hashCode()
    return result
  }
}
