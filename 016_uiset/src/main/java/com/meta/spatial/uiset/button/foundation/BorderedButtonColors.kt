package com.meta.spatial.uiset.button.foundation

import androidx.compose.ui.graphics.Color

/** Represents the colors used in a bordered button. */
public class BorderedButtonColors(
    /** The background color used by the button. */
    val backgroundColor: Color,
    /** The color used for text and icons. */
    val foregroundColor: Color,
) {
    /**
     * Returns a new instance; omitted parameters keep this instance's values.
     */
    public fun copy(
        backgroundColor: Color = this.backgroundColor,
        foregroundColor: Color = this.foregroundColor,
    ): BorderedButtonColors = BorderedButtonColors(backgroundColor, foregroundColor)

    /**
     * Equal only when the class matches and both colors match; keep hashCode in step with this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BorderedButtonColors

        if (backgroundColor != other.backgroundColor) return false
        if (foregroundColor != other.foregroundColor) return false

        return true
    }

    /**
     * Mixes both colors, in field order, with multiplier 31.
     */
    override fun hashCode(): Int {
        var result = backgroundColor.hashCode()
        result = 31 * result + foregroundColor.hashCode()
        return result
    }
}
