package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Holds the six colors of a borderless dropdown: two for the pill, and a background and foreground
 * pair for each item state. It is a plain class, so equals, hashCode and copy are written by hand;
 * a new property must be added to all three.
 */
class BorderlessDropdownColors(
    pillBackgroundColor: Color,
    pillForegroundColor: Color,
    selectedItemBackgroundColor: Color,
    selectedItemForegroundColor: Color,
    unselectedItemBackgroundColor: Color,
    unselectedItemForegroundColor: Color,
) {

    /** The pill background color. Defaults to [Color.Transparent] */
    public val pillBackgroundColor: Color = pillBackgroundColor
    /** The pill foreground (icon, text) color. Defaults to the color scheme's primaryAlphaBackground */
    public val pillForegroundColor: Color = pillForegroundColor

    /** The selected item background color. Defaults to [Color.White] */
    public val selectedItemBackgroundColor: Color = selectedItemBackgroundColor
    /** The selected item foreground color. Defaults to [Color.Black] */
    public val selectedItemForegroundColor: Color = selectedItemForegroundColor
    /** The unselected item background color. Defaults to [Color.Transparent] */
    public val unselectedItemBackgroundColor: Color = unselectedItemBackgroundColor
    /** The unselected item foreground color. Defaults to the color scheme's primaryAlphaBackground */
    public val unselectedItemForegroundColor: Color = unselectedItemForegroundColor

    /** Helper function to determine the color of an item background */
    @Composable
    internal fun itemBackgroundColor(selected: Boolean): Color =
        if (selected) selectedItemBackgroundColor else unselectedItemBackgroundColor

    /** Helper function to determine the color of an item content */
    @Composable
    internal fun itemForegroundColor(selected: Boolean): Color =
        if (selected) selectedItemForegroundColor else unselectedItemForegroundColor

    /** Return a copy of [BorderlessDropdownColors] with some of the properties overridden */
    public fun copy(
        pillBackgroundColor: Color = this.pillBackgroundColor,
        pillForegroundColor: Color = this.pillForegroundColor,
        selectedItemBackgroundColor: Color = this.selectedItemBackgroundColor,
        selectedItemForegroundColor: Color = this.selectedItemForegroundColor,
        unselectedItemBackgroundColor: Color = this.unselectedItemBackgroundColor,
        unselectedItemForegroundColor: Color = this.unselectedItemForegroundColor,
    ): BorderlessDropdownColors =
        BorderlessDropdownColors(
            pillBackgroundColor = pillBackgroundColor,
            pillForegroundColor = pillForegroundColor,
            selectedItemBackgroundColor = selectedItemBackgroundColor,
            selectedItemForegroundColor = selectedItemForegroundColor,
            unselectedItemBackgroundColor = unselectedItemBackgroundColor,
            unselectedItemForegroundColor = unselectedItemForegroundColor,
        )

    /**
     * Folds each property's hash into the running value times 31, and Int overflow wraps silently.
     * Every property that equals compares feeds in, so equal instances always get equal hashes.
     * Reordering the lines changes the resulting number.
     */
    override fun hashCode(): Int {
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

    /**
     * The identity check is only a shortcut. Comparing javaClass rejects null and any subclass,
     * which keeps equality symmetric.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // This cast cannot fail, because the class was matched just above.
        other as BorderlessDropdownColors

        // Two instances are equal only when all six colors match.
        if (pillBackgroundColor != other.pillBackgroundColor) return false
        if (pillForegroundColor != other.pillForegroundColor) return false
        if (selectedItemBackgroundColor != other.selectedItemBackgroundColor) return false
        if (selectedItemForegroundColor != other.selectedItemForegroundColor) return false
        if (unselectedItemBackgroundColor != other.unselectedItemBackgroundColor) return false
        if (unselectedItemForegroundColor != other.unselectedItemForegroundColor) return false

        return true
    }
}
