package com.meta.spatial.uiset.button.foundation

import androidx.compose.ui.graphics.Color

/**
 * Represents the colors used in a [SecondaryButton].
 *
 * @param backgroundColor the container color when enabled
 * @param foregroundColor the content color when enabled
 */
public class SecondaryButtonColors(
    public val backgroundColor: Color,
    public val foregroundColor: Color,
) {

  /**
   * Any argument left out keeps this instance's value.
   */
  public fun copy(
      backgroundColor: Color = this.backgroundColor,
      foregroundColor: Color = this.foregroundColor,
  ): SecondaryButtonColors = SecondaryButtonColors(backgroundColor, foregroundColor)

  /**
   * Equality depends only on the two colors.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The exact-class test keeps equals symmetric. The class is final, so only another
    // SecondaryButtonColors can get past it.
    if (javaClass != other?.javaClass) return false

    other as SecondaryButtonColors

    if (backgroundColor != other.backgroundColor) return false
    if (foregroundColor != other.foregroundColor) return false

    return true
  }

  /**
   * This hashes the same two fields that equals compares, in the same order, so equal instances
   * always hash alike.
   */
  override fun hashCode(): Int {
    var result = backgroundColor.hashCode()
    result = 31 * result + foregroundColor.hashCode()
    return result
  }
}
