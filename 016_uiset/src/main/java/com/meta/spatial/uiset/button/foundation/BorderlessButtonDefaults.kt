package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/** Default values used for [BorderlessButton]. */
public object BorderlessButtonDefaults {
    @Composable
    public fun colors(): BorderlessButtonColors = SpatialTheme.colorScheme.defaultBorderlessButtonColors

    /**
     * An omitted argument is Color.Unspecified and keeps the theme color for that field. A bare
     * colors() call resolves to the overload above.
     */
    @Composable
    public fun colors(
        backgroundColor: Color = Color.Unspecified,
        foregroundColor: Color = Color.Unspecified,
    ): BorderlessButtonColors =
        with(SpatialTheme.colorScheme.defaultBorderlessButtonColors) {
            copy(
                backgroundColor = backgroundColor.takeOrElse { this.backgroundColor },
                foregroundColor = foregroundColor.takeOrElse { this.foregroundColor },
            )
        }

    /**
     * Reads primaryAlphaBackground from the receiver, so it needs no composable context.
     */
    private val SpatialColorScheme.defaultBorderlessButtonColors: BorderlessButtonColors
        get() = BorderlessButtonColors(backgroundColor = Color.Transparent, foregroundColor = primaryAlphaBackground)
}
