/*
 * Builds RadioButtonColors from the current SpatialTheme color scheme. The no-argument colors()
 * returns the theme defaults. The overload starts from the same defaults and replaces only the
 * colors actually passed.
 */
package com.meta.spatial.uiset.control

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme
import com.meta.spatial.uiset.util.extension.withAlphaMultiplier

object RadioButtonDefaults {
  @Composable
  fun colors(): RadioButtonColors {
    return getDefaultRadioButtonColors(SpatialTheme.colorScheme)
  }

  @Composable
  fun colors(
      selectedColor: Color = Color.Unspecified,
      selectedDotColor: Color = Color.Unspecified,
      unselectedColor: Color = Color.Unspecified,
      disabledSelectedColor: Color = Color.Unspecified,
      disabledSelectedDotColor: Color = Color.Unspecified,
      disabledUnselectedColor: Color = Color.Unspecified,
  ): RadioButtonColors {
    // Defaults are built first, then copy replaces only the specified arguments. For example,
    // colors(selectedColor = Color.Red) gives a red selected ring, and every other color comes
    // from the theme.
    return getDefaultRadioButtonColors(SpatialTheme.colorScheme)
        .copy(
            selectedColor = selectedColor,
            selectedDotColor = selectedDotColor,
            unselectedColor = unselectedColor,
            disabledSelectedColor = disabledSelectedColor,
            disabledSelectedDotColor = disabledSelectedDotColor,
            disabledUnselectedColor = disabledUnselectedColor,
        )
  }

  /**
   * Each disabled color is a scheme color with its alpha multiplied by 0.35. The disabled selected
   * dot comes from controlButton, not from the enabled dot's primaryOpaqueButton. This function is
   * not composable, so callers pass in the scheme they read during composition.
   */
  private fun getDefaultRadioButtonColors(scheme: SpatialColorScheme): RadioButtonColors {
    return RadioButtonColors(
        selectedColor = scheme.primaryButton,
        selectedDotColor = scheme.primaryOpaqueButton,
        unselectedColor = scheme.secondaryButton,
        disabledSelectedColor = scheme.primaryButton.withAlphaMultiplier(0.35f),
        disabledSelectedDotColor = scheme.controlButton.withAlphaMultiplier(0.35f),
        disabledUnselectedColor = scheme.secondaryButton.withAlphaMultiplier(0.35f),
    )
  }
}
