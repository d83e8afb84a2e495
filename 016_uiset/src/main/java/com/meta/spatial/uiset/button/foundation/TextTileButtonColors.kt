/*
 * Holds the six colors of a tile button, three for the selected state and three for the unselected
 * one, and turns a selected flag into animated color state. Each of the three composable getters
 * picks the color for the current state and hands it to animateColorAsState, so toggling selection
 * fades between colors over 100 ms rather than jumping. The copy, equals and hashCode methods all
 * work over the same six fields.
 */
package com.meta.spatial.uiset.button.foundation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * Represents the colors used in a [TextTileButton].
 *
 * @param selectedBackgroundColor the container color when selected
 * @param selectedPrimaryColor primary text color when selected
 * @param selectedSecondaryColor secondary text color when selected
 * @param unselectedBackgroundColor the container color when unselected
 * @param unselectedPrimaryColor primary text color when unselected
 * @param unselectedSecondaryColor secondary text color when unselected
 */
public class TextTileButtonColors(
    public val selectedBackgroundColor: Color,
    public val selectedPrimaryColor: Color,
    public val selectedSecondaryColor: Color,
    public val unselectedBackgroundColor: Color,
    public val unselectedPrimaryColor: Color,
    public val unselectedSecondaryColor: Color,
) {

  /**
   * Any argument left out keeps this instance's value, so copy(selectedPrimaryColor = c) changes
   * only that one field.
   */
  public fun copy(
      selectedBackgroundColor: Color = this.selectedBackgroundColor,
      selectedPrimaryColor: Color = this.selectedPrimaryColor,
      selectedSecondaryColor: Color = this.selectedSecondaryColor,
      unselectedBackgroundColor: Color = this.unselectedBackgroundColor,
      unselectedPrimaryColor: Color = this.unselectedPrimaryColor,
      unselectedSecondaryColor: Color = this.unselectedSecondaryColor,
  ): TextTileButtonColors =
      TextTileButtonColors(
          selectedBackgroundColor,
          selectedPrimaryColor,
          selectedSecondaryColor,
          unselectedBackgroundColor,
          unselectedPrimaryColor,
          unselectedSecondaryColor,
      )

  /**
   * Returns a State rather than a Color, so callers read its value during composition and
   * recompose on each animation frame; it must be called from composition because the animation is
   * remembered there.
   */
  @Composable
  internal fun backgroundColor(selected: Boolean): State<Color> {
    val targetValue = if (selected) selectedBackgroundColor else unselectedBackgroundColor
    return animateColorAsState(
        targetValue = targetValue,
        animationSpec = tween(100),
    )
  }

  @Composable
  internal fun primaryColor(selected: Boolean): State<Color> {
    val targetValue = if (selected) selectedPrimaryColor else unselectedPrimaryColor
    return animateColorAsState(
        targetValue = targetValue,
        animationSpec = tween(100),
    )
  }

  @Composable
  internal fun secondaryColor(selected: Boolean): State<Color> {
    // The chosen color's alpha is set to 0.6 whatever its own alpha was, so an opaque color and a
    // half-transparent one both end at 60% opacity.
    val targetValue =
        (if (selected) selectedSecondaryColor else unselectedSecondaryColor).copy(alpha = 0.6f)
    return animateColorAsState(
        targetValue = targetValue,
        animationSpec = tween(100),
    )
  }

  /**
   * Equality needs the exact same runtime class plus all six colors matching, so a subclass
   * instance never equals a base instance.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as TextTileButtonColors

    if (selectedBackgroundColor != other.selectedBackgroundColor) return false
    if (selectedPrimaryColor != other.selectedPrimaryColor) return false
    if (selectedSecondaryColor != other.selectedSecondaryColor) return false
    if (unselectedBackgroundColor != other.unselectedBackgroundColor) return false
    if (unselectedPrimaryColor != other.unselectedPrimaryColor) return false
    if (unselectedSecondaryColor != other.unselectedSecondaryColor) return false

    return true
  }

  /**
   * Folds the six color hashes with the factor 31 in field order, so instances that are equal
   * always hash the same.
   */
  override fun hashCode(): Int {
    var result = selectedBackgroundColor.hashCode()
    result = 31 * result + selectedPrimaryColor.hashCode()
    result = 31 * result + selectedSecondaryColor.hashCode()
    result = 31 * result + unselectedBackgroundColor.hashCode()
    result = 31 * result + unselectedPrimaryColor.hashCode()
    result = 31 * result + unselectedSecondaryColor.hashCode()
    return result
  }
}
