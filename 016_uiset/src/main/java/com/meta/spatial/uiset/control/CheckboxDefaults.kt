/*
 * Builds the Material3 CheckboxColors for checkboxes from the spatial color scheme. Both colors
 * overloads start from one private base set built from SpatialTheme.colorScheme. The overload that
 * takes parameters then uses copy to assign caller colors to all twelve slots.
 */
package com.meta.spatial.uiset.control

import androidx.compose.material3.CheckboxColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme
import com.meta.spatial.uiset.util.extension.withAlphaMultiplier

object CheckboxDefaults {
  /** Default colors of [Checkbox] derived from the [SpatialColorScheme] */
  @Composable
  fun colors(): CheckboxColors {
    // The base set is rebuilt on every call, and nothing is cached.
    return getDefaultCheckboxColors(SpatialTheme.colorScheme)
  }

  /**
   * Recreate the default [CheckboxColors] with overrides to specific values based on the
   * [SpatialColorScheme]
   */
  @Composable
  fun colors(
      checkedColor: Color = Color.Unspecified,
      uncheckedColor: Color = Color.Unspecified,
      checkmarkColor: Color = Color.Unspecified,
      disabledCheckedColor: Color = Color.Unspecified,
      disabledUncheckedColor: Color = Color.Unspecified,
      disabledIndeterminateColor: Color = Color.Unspecified,
  ): CheckboxColors {
    val default = getDefaultCheckboxColors(SpatialTheme.colorScheme)
    // checkedColor fills both the checked box and the checked border. disabledCheckedColor fills
    // the disabled checked box and the disabled border, and disabledIndeterminateColor fills the
    // indeterminate box and border. The unchecked checkmark, the unchecked box and the disabled
    // unchecked box are always set to Color.Unspecified here.
    return default.copy(
        checkedCheckmarkColor = checkmarkColor,
        uncheckedCheckmarkColor = Color.Unspecified,
        checkedBoxColor = checkedColor,
        uncheckedBoxColor = Color.Unspecified,
        disabledCheckedBoxColor = disabledCheckedColor,
        disabledUncheckedBoxColor = Color.Unspecified,
        disabledIndeterminateBoxColor = disabledIndeterminateColor,
        checkedBorderColor = checkedColor,
        uncheckedBorderColor = uncheckedColor,
        disabledBorderColor = disabledCheckedColor,
        disabledUncheckedBorderColor = disabledUncheckedColor,
        disabledIndeterminateBorderColor = disabledIndeterminateColor)
  }

  private fun getDefaultCheckboxColors(colorScheme: SpatialColorScheme): CheckboxColors {
    // Only the checked checkmark and the five box fills get scheme colors, while the unchecked
    // checkmark and all five border slots stay Color.Unspecified. The three disabled fills pass an
    // enabled button color through withAlphaMultiplier(0.35f). The disabled unchecked and disabled
    // indeterminate fills both start from secondaryButton.
    return CheckboxColors(
        checkedCheckmarkColor = colorScheme.primaryOpaqueButton,
        uncheckedCheckmarkColor = Color.Unspecified,
        checkedBoxColor = colorScheme.primaryButton,
        uncheckedBoxColor = colorScheme.secondaryButton,
        disabledCheckedBoxColor = colorScheme.primaryButton.withAlphaMultiplier(0.35f),
        disabledUncheckedBoxColor = colorScheme.secondaryButton.withAlphaMultiplier(0.35f),
        disabledIndeterminateBoxColor = colorScheme.secondaryButton.withAlphaMultiplier(0.35f),
        checkedBorderColor = Color.Unspecified,
        uncheckedBorderColor = Color.Unspecified,
        disabledBorderColor = Color.Unspecified,
        disabledUncheckedBorderColor = Color.Unspecified,
        disabledIndeterminateBorderColor = Color.Unspecified)
  }
}
