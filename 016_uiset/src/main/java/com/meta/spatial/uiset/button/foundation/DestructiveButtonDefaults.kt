package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/**
 * Both overloads of colors() read SpatialTheme.colorScheme and are therefore composable. The
 * private helper takes a plain SpatialColorScheme so the mapping can run outside composition. The
 * default background is the scheme's negativeButton, while the foreground is always Color.White,
 * whatever the scheme.
 */
object DestructiveButtonDefaults {

  /**
   * Returns the default Destructive button colors from [SpatialTheme.getColorScheme].
   *
   * @see [getDefaultDestructiveButtonColors]
   */
  @Composable
  fun colors(): DestructiveButtonColors =
      getDefaultDestructiveButtonColors(SpatialTheme.colorScheme)

  /**
   * Override the default Destructive button colors from [SpatialTheme.getColorScheme].
   *
   * @param backgroundColor the background color for the destructive button.
   * @param foregroundColor the foreground color for the destructive button.
   * @return the default Destructive button colors from [SpatialTheme.getColorScheme] with the
   *   given colors applied.
   * @see [getDefaultDestructiveButtonColors]
   */
  @Composable
  fun colors(
      backgroundColor: Color = Color.Unspecified,
      foregroundColor: Color = Color.Unspecified,
  ): DestructiveButtonColors =
      getDefaultDestructiveButtonColors(SpatialTheme.colorScheme).let { defaults ->
        defaults.copy(
            backgroundColor = backgroundColor.takeOrElse { defaults.backgroundColor },
            foregroundColor = foregroundColor.takeOrElse { defaults.foregroundColor },
        )
      }

  /**
   * Returns the default Destructive button colors from the provided [SpatialColorScheme]. This
   * should match the colorScheme returned by [SpatialTheme.getColorScheme] and should be used as
   * helper to avoid composable type colorSchemes.
   *
   * @param colorScheme the [SpatialColorScheme] to calculate default colors from.
   * @return the default Destructive button colors as a [DestructiveButtonColors]
   */
  private fun getDefaultDestructiveButtonColors(colorScheme: SpatialColorScheme) =
      DestructiveButtonColors(
          backgroundColor = colorScheme.negativeButton,
          foregroundColor = Color.White,
      )
}
