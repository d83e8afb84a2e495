/*
 * Builds FilledDropdownColors from the current SpatialTheme color scheme and lets callers override
 * any of the six colors. Both public colors functions start from the same defaults taken from the
 * theme. The one with parameters then replaces a default only where the caller passed a specified
 * color, using Color.Unspecified to mean not given. Both read SpatialTheme.colorScheme, so both
 * must run during composition.
 */
package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse

import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

object FilledDropdownDefaults {

  /**
   * Each argument left as Unspecified falls back through takeOrElse to the theme value; for
   * example, colors(pillBackgroundColor = Color.Red) gives a red pill and keeps the theme's other
   * five colors.
   */
  @Composable
  fun colors(
      pillBackgroundColor: Color = Color.Unspecified,
      pillForegroundColor: Color = Color.Unspecified,
      selectedItemBackgroundColor: Color = Color.Unspecified,
      selectedItemForegroundColor: Color = Color.Unspecified,
      unselectedItemBackgroundColor: Color = Color.Unspecified,
      unselectedItemForegroundColor: Color = Color.Unspecified,
  ) =
      getDefaultFilledDropdownColors(SpatialTheme.colorScheme).let { defaults ->
        defaults.copy(
            pillBackgroundColor = pillBackgroundColor.takeOrElse { defaults.pillBackgroundColor },
            pillForegroundColor = pillForegroundColor.takeOrElse { defaults.pillForegroundColor },
            selectedItemBackgroundColor =
                selectedItemBackgroundColor.takeOrElse { defaults.selectedItemBackgroundColor },
            selectedItemForegroundColor =
                selectedItemForegroundColor.takeOrElse { defaults.selectedItemForegroundColor },
            unselectedItemBackgroundColor =
                unselectedItemBackgroundColor.takeOrElse { defaults.unselectedItemBackgroundColor },
            unselectedItemForegroundColor =
                unselectedItemForegroundColor.takeOrElse { defaults.unselectedItemForegroundColor },
        )
      }

  /**
   * Selected items get a fixed white background with black text, and unselected items get a
   * transparent background, so only the pill colors and the unselected text follow the scheme.
   */
  private fun getDefaultFilledDropdownColors(colorScheme: SpatialColorScheme) =
      FilledDropdownColors(
          pillBackgroundColor = colorScheme.secondaryButton,
          pillForegroundColor = colorScheme.primaryAlphaBackground,
          selectedItemBackgroundColor = Color.White,
          selectedItemForegroundColor = Color.Black,
          unselectedItemBackgroundColor = Color.Transparent,
          unselectedItemForegroundColor = colorScheme.primaryAlphaBackground,
      )

  /**
   * A call with no arguments resolves to this overload rather than the one above, because Kotlin
   * prefers the candidate that needs no defaulted parameters; it returns the theme defaults
   * without a copy.
   */
  @Composable
  fun colors(): FilledDropdownColors {
    return getDefaultFilledDropdownColors(SpatialTheme.colorScheme)
  }
}
