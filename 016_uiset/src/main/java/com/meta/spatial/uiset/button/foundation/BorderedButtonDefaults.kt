/*
 * Supplies theme-derived colors for bordered buttons. The background is transparent, and the color
 * scheme's primaryAlphaBackground serves as both the foreground and the border color.
 */
package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/** Default values used for [BorderedButton]. */
public object BorderedButtonDefaults {
    @Composable public fun colors(): BorderedButtonColors = SpatialTheme.colorScheme.defaultBorderedButtonColors

    /**
     * Both arguments replace the theme values outright, and their defaults equal those values, so
     * passing only backgroundColor still gives a primaryAlphaBackground foreground. A bare
     * colors() call resolves to the no-argument overload above.
     */
    @Composable
    public fun colors(
        backgroundColor: Color = Color.Transparent,
        foregroundColor: Color = SpatialTheme.colorScheme.primaryAlphaBackground,
    ): BorderedButtonColors =
        with(SpatialTheme.colorScheme.defaultBorderedButtonColors) {
            copy(backgroundColor = backgroundColor, foregroundColor = foregroundColor)
        }

    private val SpatialColorScheme.defaultBorderedButtonColors: BorderedButtonColors
        @Composable
        get() =
            BorderedButtonColors(
                backgroundColor = Color.Transparent,
                foregroundColor = SpatialTheme.colorScheme.primaryAlphaBackground,
            )

    @Composable
    public fun borderColor(): Color {
        return SpatialTheme.colorScheme.primaryAlphaBackground
    }
}
