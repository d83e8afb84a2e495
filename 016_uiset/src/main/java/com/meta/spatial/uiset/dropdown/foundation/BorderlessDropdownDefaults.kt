/*
 * Builds the BorderlessDropdownColors that a borderless dropdown uses, starting from the current
 * SpatialTheme color scheme. Both colors overloads first build the theme defaults. The overload
 * with parameters then copies them, keeping each argument unless it is Color.Unspecified. In that
 * case, takeOrElse falls back to the default. For example, colors(selectedItemBackgroundColor =
 * Color.Red) gives a red selected background, and the other five colors stay at their defaults.
 */
package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/**
 * A bare colors() call resolves to the overload without parameters, because Kotlin prefers the
 * candidate that needs no default arguments.
 */
object BorderlessDropdownDefaults {
    /** Default colors in the current theme */
    @Composable
    fun colors(): BorderlessDropdownColors = getDefaultBorderlessDropdownColors(SpatialTheme.colorScheme)

    /** Colors in the current theme but with some of values overridden */
    @Composable
    fun colors(
        pillBackgroundColor: Color = Color.Unspecified,
        pillForegroundColor: Color = Color.Unspecified,
        selectedItemBackgroundColor: Color = Color.Unspecified,
        selectedItemForegroundColor: Color = Color.Unspecified,
        unselectedItemBackgroundColor: Color = Color.Unspecified,
        unselectedItemForegroundColor: Color = Color.Unspecified,
    ): BorderlessDropdownColors =
        getDefaultBorderlessDropdownColors(SpatialTheme.colorScheme)
            .let { d -> d.copy(
                pillBackgroundColor = pillBackgroundColor.takeOrElse { d.pillBackgroundColor },
                pillForegroundColor = pillForegroundColor.takeOrElse { d.pillForegroundColor },
                selectedItemBackgroundColor = selectedItemBackgroundColor.takeOrElse { d.selectedItemBackgroundColor },
                selectedItemForegroundColor = selectedItemForegroundColor.takeOrElse { d.selectedItemForegroundColor },
                unselectedItemBackgroundColor = unselectedItemBackgroundColor.takeOrElse { d.unselectedItemBackgroundColor },
                unselectedItemForegroundColor = unselectedItemForegroundColor.takeOrElse { d.unselectedItemForegroundColor },
            ) }

    /**
     * The pill and unselected items share a transparent background and the scheme's
     * primaryAlphaBackground foreground. Selected items are black on white.
     */
    private fun getDefaultBorderlessDropdownColors(scheme: SpatialColorScheme) =
        BorderlessDropdownColors(
            pillBackgroundColor = Color.Transparent,
            pillForegroundColor = scheme.primaryAlphaBackground,
            selectedItemBackgroundColor = Color.White,
            selectedItemForegroundColor = Color.Black,
            unselectedItemBackgroundColor = Color.Transparent,
            unselectedItemForegroundColor = scheme.primaryAlphaBackground,
        )
}
