/*
 * Value holder for a primary button's background and foreground colors; copy replaces either one,
 * and equals and hashCode compare both by value.
 */
package com.meta.spatial.uiset.button.foundation

import androidx.compose.ui.graphics.Color

class PrimaryButtonColors(
    val backgroundColor: Color,
    val foregroundColor: Color,
) {
  fun copy(
      backgroundColor: Color = this.backgroundColor,
      foregroundColor: Color = this.foregroundColor,
  ): PrimaryButtonColors = PrimaryButtonColors(backgroundColor, foregroundColor)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Returns false for null or any other type before the cast below, so the cast cannot throw.
    if (javaClass != other?.javaClass) return false

    other as PrimaryButtonColors

    if (backgroundColor != other.backgroundColor) return false
    if (foregroundColor != other.foregroundColor) return false

    return true
  }

  override fun hashCode(): Int {
    var result = backgroundColor.hashCode()
    result = 31 * result + foregroundColor.hashCode()
    return result
  }
}
