/*
 * Holds the six colors a radio button uses and turns an enabled/selected pair into the ring and
 * dot colors as Compose State. The copy method fills any Color.Unspecified argument from the
 * current instance, so callers can override only some colors. When enabled, colors animate to
 * their target over 100 ms. When disabled, they switch at once. equals and hashCode cover all six
 * colors, so two instances holding the same colors compare equal.
 */
package com.meta.spatial.uiset.control

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse

@Immutable
class RadioButtonColors(
    val selectedColor: Color,
    val selectedDotColor: Color,
    val unselectedColor: Color,
    val disabledSelectedColor: Color,
    val disabledSelectedDotColor: Color,
    val disabledUnselectedColor: Color,
) {
  // Unspecified colors keep the current value.
  fun copy(
      selectedColor: Color = this.selectedColor,
      selectedDotColor: Color = this.selectedDotColor,
      unselectedColor: Color = this.unselectedColor,
      disabledSelectedColor: Color = this.disabledSelectedColor,
      disabledSelectedDotColor: Color = this.disabledSelectedDotColor,
      disabledUnselectedColor: Color = this.disabledUnselectedColor,
  ): RadioButtonColors =
      RadioButtonColors(
          selectedColor.takeOrElse { this.selectedColor },
          selectedDotColor.takeOrElse { this.selectedDotColor },
          unselectedColor.takeOrElse { this.unselectedColor },
          disabledSelectedColor.takeOrElse { this.disabledSelectedColor },
          disabledSelectedDotColor.takeOrElse { this.disabledSelectedDotColor },
          disabledUnselectedColor.takeOrElse { this.disabledUnselectedColor },
      )

  @Composable
  internal fun radioColor(enabled: Boolean, selected: Boolean): State<Color> {
    // Each of the four enabled/selected combinations maps to its own ring color. For example,
    // enabled=false with selected=true gives disabledSelectedColor.
    val target =
        when {
          enabled && selected -> selectedColor
          enabled && !selected -> unselectedColor
          !enabled && selected -> disabledSelectedColor
          else -> disabledUnselectedColor
        }

    // Enabled states fade to the new target through animateColorAsState. Disabled states return
    // rememberUpdatedState, so the color changes in a single frame without animation.
    return if (enabled) {
      animateColorAsState(target, tween(durationMillis = 100))
    } else {
      rememberUpdatedState(target)
    }
  }

  @Composable
  internal fun dotColor(enabled: Boolean, selected: Boolean): State<Color> {
    // There is no separate unselected dot color. An unselected dot, whether enabled or disabled,
    // takes disabledUnselectedColor.
    val target =
        when {
          enabled && selected -> selectedDotColor
          !enabled && selected -> disabledSelectedDotColor
          else -> disabledUnselectedColor
        }
    return if (enabled) {
      animateColorAsState(target, tween(durationMillis = 100))
    } else {
      rememberUpdatedState(target)
    }
  }

  /**
   * Identity is checked first, then the type, then each color in turn. The first mismatch returns
   * false.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is RadioButtonColors) return false

    if (selectedColor != other.selectedColor) return false
    if (selectedDotColor != other.selectedDotColor) return false
    if (unselectedColor != other.unselectedColor) return false
    if (disabledSelectedColor != other.disabledSelectedColor) return false
    if (disabledSelectedDotColor != other.disabledSelectedDotColor) return false
    if (disabledUnselectedColor != other.disabledUnselectedColor) return false

    return true
  }

  /**
   * Combines the six color hashes in field order with the multiplier 31. It uses the same fields
   * as equals, so equal instances hash alike.
   */
  override fun hashCode(): Int {
    var result = selectedColor.hashCode()
    result = 31 * result + selectedDotColor.hashCode()
    result = 31 * result + unselectedColor.hashCode()
    result = 31 * result + disabledSelectedColor.hashCode()
    result = 31 * result + disabledSelectedDotColor.hashCode()
    result = 31 * result + disabledUnselectedColor.hashCode()
    return result
  }
}
