package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/**
 * Both overloads of colors() read SpatialTheme.colorScheme, which is why they are composable. The
 * private helper takes a plain SpatialColorScheme, so the mapping itself needs no composition. By
 * default a selected button uses primaryButton behind primaryOpaqueButton, and an unselected one
 * uses secondaryButton behind primaryAlphaBackground.
 */
object ButtonShelfDefaults {

  /**
   * Returns the default [ButtonShelfColors] from [SpatialTheme.getColorScheme].
   *
   * @see [getDefaultButtonShelfColors]
   */
  @Composable
  fun colors(): ButtonShelfColors = getDefaultButtonShelfColors(SpatialTheme.colorScheme)

  /**
   * Override the default [ButtonShelfColors] from [SpatialTheme.getColorScheme].
   *
   * @param selectedBackgroundColor the background color for the selected button.
   * @param selectedForegroundColor the foreground color for the selected button.
   * @param unselectedBackgroundColor the background color for the unselected button.
   * @param unselectedForegroundColor the foreground color for the unselected button.
   * @return the default [ButtonShelfColors] from [SpatialTheme.getColorScheme] with the given
   *   colors applied.
   * @see [getDefaultButtonShelfColors]
   */
  @Composable
  fun colors(
      selectedBackgroundColor: Color = Color.Unspecified,
      selectedForegroundColor: Color = Color.Unspecified,
      unselectedBackgroundColor: Color = Color.Unspecified,
      unselectedForegroundColor: Color = Color.Unspecified,
  ): ButtonShelfColors =
      getDefaultButtonShelfColors(SpatialTheme.colorScheme).let { defaults ->
        defaults.copy(
            selectedBackgroundColor =
                selectedBackgroundColor.takeOrElse { defaults.selectedBackgroundColor },
            selectedForegroundColor =
                selectedForegroundColor.takeOrElse { defaults.selectedForegroundColor },
            unselectedBackgroundColor =
                unselectedBackgroundColor.takeOrElse { defaults.unselectedBackgroundColor },
            unselectedForegroundColor =
                unselectedForegroundColor.takeOrElse { defaults.unselectedForegroundColor },
        )
      }

  /**
   * Returns the default Button Shelf colors from the provided [SpatialColorScheme]. This parameter
   * will match the object from [SpatialTheme.getColorScheme] and exists as a helper the returns a
   * non-composable type.
   *
   * @param colorScheme the [SpatialColorScheme] to be used.
   */
  private fun getDefaultButtonShelfColors(colorScheme: SpatialColorScheme): ButtonShelfColors =
      ButtonShelfColors(
          selectedBackgroundColor = colorScheme.primaryButton,
          selectedForegroundColor = colorScheme.primaryOpaqueButton,
          unselectedBackgroundColor = colorScheme.secondaryButton,
          unselectedForegroundColor = colorScheme.primaryAlphaBackground,
      )
}
