/*
 * Holds background and foreground colors for the selected and unselected states of a button shelf
 * item, and turns a selection flag into animated color state. backgroundColor and foregroundColor
 * pick the color for the given flag and animate toward it over 100 ms, so a change of selection
 * fades instead of switching at once. equals and hashCode cover all four colors, so instances
 * behave as values.
 */
package com.meta.spatial.uiset.button.foundation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/** Represents the colors used in a ButtonShelf */
public class ButtonShelfColors(
    val selectedBackgroundColor: Color,
    val selectedForegroundColor: Color,
    val unselectedBackgroundColor: Color,
    val unselectedForegroundColor: Color,
) {
    /**
     * Builds a new instance in which any omitted argument keeps this instance's color, so
     * overriding one state's color leaves the other three unchanged.
     */
    public fun copy(
        selectedBackgroundColor: Color = this.selectedBackgroundColor,
        selectedForegroundColor: Color = this.selectedForegroundColor,
        unselectedBackgroundColor: Color = this.unselectedBackgroundColor,
        unselectedForegroundColor: Color = this.unselectedForegroundColor,
    ): ButtonShelfColors =
        ButtonShelfColors(
            selectedBackgroundColor,
            selectedForegroundColor,
            unselectedBackgroundColor,
            unselectedForegroundColor,
        )

    /**
     * Callable only from composition. animateColorAsState keeps its animation across
     * recompositions at this call site, so if selected flips mid-fade the animation retargets from
     * the color currently shown.
     */
    @Composable
    internal fun backgroundColor(selected: Boolean): State<Color> {
        val color = if (selected) selectedBackgroundColor else unselectedBackgroundColor
        return animateColorAsState(targetValue = color, animationSpec = tween(durationMillis = 100))
    }

    /**
     * Works the same way as backgroundColor, with the same 100 ms tween, so text and icons fade in
     * step with the fill.
     */
    @Composable
    internal fun foregroundColor(selected: Boolean): State<Color> {
        val color = if (selected) selectedForegroundColor else unselectedForegroundColor
        return animateColorAsState(targetValue = color, animationSpec = tween(durationMillis = 100))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ButtonShelfColors

        if (selectedBackgroundColor != other.selectedBackgroundColor) return false
        if (selectedForegroundColor != other.selectedForegroundColor) return false
        if (unselectedBackgroundColor != other.unselectedBackgroundColor) return false
        if (unselectedForegroundColor != other.unselectedForegroundColor) return false

        return true
    }

    /**
     * Folds the four hashes in the same field order that equals checks, multiplying by 31 at each
     * step.
     */
    override fun hashCode(): Int {
        var result = selectedBackgroundColor.hashCode()
        result = 31 * result + selectedForegroundColor.hashCode()
        result = 31 * result + unselectedBackgroundColor.hashCode()
        result = 31 * result + unselectedForegroundColor.hashCode()
        return result
    }
}
