package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/** Default values used for [BorderlessButton]. */
public object BorderlessButtonDefaults {
    @Composable
    public fun colors(): BorderlessButtonColors = SpatialTheme.colorScheme.defaultBorderlessButtonColors

    /**
     * Both colors are always replaced, so an omitted argument yields Color.Unspecified, not the
     * theme default. A bare colors() call resolves to the overload above.
     */
    @Composable
    public fun colors(
        backgroundColor: Color = Color.Unspecified,
        foregroundColor: Color = Color.Unspecified,
    ): BorderlessButtonColors =
        with(SpatialTheme.colorScheme.defaultBorderlessButtonColors) {
            copy(backgroundColor = backgroundColor, foregroundColor = foregroundColor)
        }

    /**
     * Reads primaryAlphaBackground from the receiver, so it needs no composable context.
     */
    private val SpatialColorScheme.defaultBorderlessButtonColors: BorderlessButtonColors
        get() = BorderlessButtonColors(backgroundColor = Color.Transparent, foregroundColor = primaryAlphaBackground)
}
