/*
 * Holds the six colors a filled dropdown uses: a pair for the closed pill, plus a background and
 * foreground pair each for selected and unselected menu items. Callers derive variants through
 * copy, which keeps every color not passed. The internal item helpers choose between the selected
 * and unselected pair from one Boolean. Equality compares all six colors by value, so two
 * separately built instances with the same colors are equal, and hashCode reads only those same
 * fields.
 */
package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class FilledDropdownColors(
    val pillBackgroundColor: Color,
    val pillForegroundColor: Color,
    val selectedItemBackgroundColor: Color,
    val selectedItemForegroundColor: Color,
    val unselectedItemBackgroundColor: Color,
    val unselectedItemForegroundColor: Color,
) {
  /**
   * Builds a new instance instead of changing this one, and each parameter defaults to this
   * instance's value; for example, copy(pillBackgroundColor = Color.Red) changes only the pill
   * background.
   */
  fun copy(
      pillBackgroundColor: Color = this.pillBackgroundColor,
      pillForegroundColor: Color = this.pillForegroundColor,
      selectedItemBackgroundColor: Color = this.selectedItemBackgroundColor,
      selectedItemForegroundColor: Color = this.selectedItemForegroundColor,
      unselectedItemBackgroundColor: Color = this.unselectedItemBackgroundColor,
      unselectedItemForegroundColor: Color = this.unselectedItemForegroundColor,
  ): FilledDropdownColors =
      FilledDropdownColors(
          pillBackgroundColor = pillBackgroundColor,
          pillForegroundColor = pillForegroundColor,
          selectedItemBackgroundColor = selectedItemBackgroundColor,
          selectedItemForegroundColor = selectedItemForegroundColor,
          unselectedItemBackgroundColor = unselectedItemBackgroundColor,
          unselectedItemForegroundColor = unselectedItemForegroundColor,
      )

  /**
   * Returns selectedItemBackgroundColor when selected is true and unselectedItemBackgroundColor
   * when it is false; it only reads fields, but being composable it can be called only during
   * composition.
   */
  @Composable
  internal fun itemBackgroundColor(selected: Boolean): Color {
    return if (selected) selectedItemBackgroundColor else unselectedItemBackgroundColor
  }

  @Composable
  internal fun itemForegroundColor(selected: Boolean): Color {
    return if (selected) selectedItemForegroundColor else unselectedItemForegroundColor
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Comparing javaClass rather than using an is check means an instance of a subclass never
    // equals a base instance, and a null other gives false through the safe call.
    if (javaClass != other?.javaClass) return false

    // This cast cannot fail, because the class check above has already returned for any other
    // type.
    other as FilledDropdownColors

    if (!pillBackgroundColor.equals(other.pillBackgroundColor)) return false
    if (!pillForegroundColor.equals(other.pillForegroundColor)) return false
    if (!selectedItemBackgroundColor.equals(other.selectedItemBackgroundColor)) return false
    if (!selectedItemForegroundColor.equals(other.selectedItemForegroundColor)) return false
    if (!unselectedItemBackgroundColor.equals(other.unselectedItemBackgroundColor)) return false
    if (!unselectedItemForegroundColor.equals(other.unselectedItemForegroundColor)) return false

    return true
  }

  override fun hashCode(): Int {
    // Mixes the color hashes with the usual multiplier of 31; since every input is a field that
    // equals also compares, instances that are equal always give the same hash.
    var result = pillBackgroundColor.hashCode()
    result = 31 * result + pillForegroundColor.hashCode()
    result = 31 * result + selectedItemBackgroundColor.hashCode()
    result = 31 * result + selectedItemForegroundColor.hashCode()
    result = 31 * result + unselectedItemBackgroundColor.hashCode()
    result = 31 * result + unselectedItemForegroundColor.hashCode()
    result = 31 * result + selectedItemForegroundColor.hashCode()
    result = 31 * result + unselectedItemForegroundColor.hashCode()
    return result
  }
}
