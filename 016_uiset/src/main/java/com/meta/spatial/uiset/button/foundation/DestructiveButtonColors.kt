/*
 * Pairs a background and foreground color for destructive buttons; copy, equals and hashCode are
 * written by hand to behave as a data class would.
 */
package com.meta.spatial.uiset.button.foundation

import androidx.compose.ui.graphics.Color

class DestructiveButtonColors(
    val backgroundColor: Color,
    val foregroundColor: Color,
) {
  fun copy(
      backgroundColor: Color = this.backgroundColor,
      foregroundColor: Color = this.foregroundColor,
  ): DestructiveButtonColors = DestructiveButtonColors(backgroundColor, foregroundColor)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as DestructiveButtonColors

    if (backgroundColor != other.backgroundColor) return false
    if (foregroundColor != other.foregroundColor) return false

    return true
  }

  override fun hashCode(): Int {
    // Folding both fields with a multiplier of 31 keeps equal instances on equal hash codes,
    // matching equals.
    var result = backgroundColor.hashCode()
    result = 31 * result + foregroundColor.hashCode()
    return result
  }
}
