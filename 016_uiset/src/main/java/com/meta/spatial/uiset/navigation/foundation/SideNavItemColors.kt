package com.meta.spatial.uiset.navigation.foundation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse

/*
* A class to manage colors of [SideNavItem].
*
* @param selectedBackgroundColor The background color for a selected item.
* @param selectedPrimaryColor The icon color for a selected item.
* @param selectedSecondaryColor The label color for a selected item.
* @param unselectedBackgroundColor The background color for an unselected item.
* @param unselectedPrimaryColor The icon color for an unselected item.
* @param unselectedSecondaryColor The label color for an unselected item.
 */
@Immutable
public class SideNavItemColors(
    public val selectedBackgroundColor: Color,
    public val selectedPrimaryColor: Color,
    public val selectedSecondaryColor: Color,
    public val unselectedBackgroundColor: Color,
    public val unselectedPrimaryColor: Color,
    public val unselectedSecondaryColor: Color,
) {

  /**
   * Creates a copy of this [SideNavItemColors] with the provided values. Any parameter not
   * specified will be copied from the current instance.
   *
   * @param selectedBackgroundColor The background color for a selected item.
   * @param selectedPrimaryColor The icon color for a selected item.
   * @param selectedSecondaryColor The label color for a selected item.
   * @param unselectedBackgroundColor The background color for an unselected item.
   * @param unselectedPrimaryColor The icon color for an unselected item.
   * @param unselectedSecondaryColor The label color for an unselected item.
   */
  public fun copy(
      selectedBackgroundColor: Color = this.selectedBackgroundColor,
      selectedPrimaryColor: Color = this.selectedPrimaryColor,
      selectedSecondaryColor: Color = this.selectedSecondaryColor,
      unselectedBackgroundColor: Color = this.unselectedBackgroundColor,
      unselectedPrimaryColor: Color = this.unselectedPrimaryColor,
      unselectedSecondaryColor: Color = this.unselectedSecondaryColor,
  ): SideNavItemColors =
      SideNavItemColors(
          selectedBackgroundColor = selectedBackgroundColor.takeOrElse { this.selectedBackgroundColor },
          selectedPrimaryColor = selectedPrimaryColor.takeOrElse { this.selectedPrimaryColor },
          selectedSecondaryColor = selectedSecondaryColor.takeOrElse { this.selectedSecondaryColor },
          unselectedBackgroundColor = unselectedBackgroundColor.takeOrElse { this.unselectedBackgroundColor },
          unselectedPrimaryColor = unselectedPrimaryColor.takeOrElse { this.unselectedPrimaryColor },
          unselectedSecondaryColor = unselectedSecondaryColor.takeOrElse { this.unselectedSecondaryColor })

  /**
   * Returns the background color of the [SlideNavItem] based on the selection state.
   *
   * @param selected to determine the color.
   * @return the background color of the [SlideNavItem].
   */
  @Composable
  internal fun backgroundColor(selected: Boolean, color: Color? = null): State<Color> {
    // The color override applies only to the selected background. A null override falls back to
    // selectedBackgroundColor, and unselected items always use unselectedBackgroundColor.
    val target =
        if (selected) {
          (color ?: selectedBackgroundColor)
        } else {
          unselectedBackgroundColor
        }

    // Returns animated State rather than a plain Color, so switching selection tweens from the old
    // color to the new one over 100 ms instead of jumping. Callers read .value during composition.
    return animateColorAsState(target, animationSpec = tween(durationMillis = 100))
  }

  /**
   * Returns the primary content (e.g., icon) color based on the selection state.
   *
   * @param selected to determine the color.
   * @return the primary content color.
   */
  @Composable
  internal fun primaryColor(selected: Boolean): State<Color> {
    // Uses the same 100 ms tween as the background, so icon and background change in step.
    val target = if (selected) selectedPrimaryColor else unselectedPrimaryColor
    return animateColorAsState(target, animationSpec = tween(durationMillis = 100))
  }

  /**
   * Returns the secondary content (e.g., label) color based on the selection state.
   *
   * @param selected to determine the color.
   * @return the secondary content color.
   */
  @Composable
  internal fun secondaryColor(selected: Boolean): State<Color> {
    // Same 100 ms tween, so the label changes together with the icon and background.
    val target = if (selected) selectedSecondaryColor else unselectedSecondaryColor
    return animateColorAsState(target, animationSpec = tween(durationMillis = 100))
  }

  /**
   * Equal only when all six colors match. Any new color field must be added both here and in
   * hashCode.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other !is SideNavItemColors) return false
    if (selectedBackgroundColor != other.selectedBackgroundColor) return false
    if (selectedPrimaryColor != other.selectedPrimaryColor) return false
    if (selectedSecondaryColor != other.selectedSecondaryColor) return false
    if (unselectedBackgroundColor != other.unselectedBackgroundColor) return false
    if (unselectedPrimaryColor != other.unselectedPrimaryColor) return false
    if (unselectedSecondaryColor != other.unselectedSecondaryColor) return false
    return true
  }

  /**
   * Hashes the same six fields as equals, in a different order. That still keeps equal instances
   * at equal hashes.
   */
  override fun hashCode(): Int {
    var result = selectedBackgroundColor.hashCode()
    result = 31 * result + unselectedBackgroundColor.hashCode()
    result = 31 * result + selectedPrimaryColor.hashCode()
    result = 31 * result + selectedSecondaryColor.hashCode()
    result = 31 * result + unselectedPrimaryColor.hashCode()
    result = 31 * result + unselectedSecondaryColor.hashCode()
    return result
  }
}
