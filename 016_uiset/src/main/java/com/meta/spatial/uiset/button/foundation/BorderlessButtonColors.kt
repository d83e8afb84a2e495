/*
 * Holds a borderless button's background and foreground colors as an immutable pair with value
 * equality, so instances with the same two colors compare equal and hash alike.
 */
package com.meta.spatial.uiset.button.foundation

import androidx.compose.ui.graphics.Color

/** Represents the colors of a borderless button. */
public class BorderlessButtonColors(val backgroundColor: Color, val foregroundColor: Color) {
    /**
     * Returns a new instance in which any omitted argument keeps this instance's color.
     */
    public fun copy(
        backgroundColor: Color = this.backgroundColor,
        foregroundColor: Color = this.foregroundColor,
    ): BorderlessButtonColors = BorderlessButtonColors(backgroundColor, foregroundColor)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BorderlessButtonColors

        if (backgroundColor != other.backgroundColor) return false
        if (foregroundColor != other.foregroundColor) return false

        return true
    }

    /**
     * Folds the two hashes with multiplier 31, so swapping background and foreground usually
     * changes the hash.
     */
    override fun hashCode(): Int {
        var result = backgroundColor.hashCode()
        result = 31 * result + foregroundColor.hashCode()
        return result
    }
}
