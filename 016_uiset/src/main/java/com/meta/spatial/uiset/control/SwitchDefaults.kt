/*
 * Supplies Material 3 SwitchColors for switches in this UI set. The no-argument colors() maps the
 * current SpatialTheme color scheme onto the thumb, track and icon roles. Borders are left
 * Color.Unspecified, and each disabled color is a scheme color passed through
 * withAlphaMultiplier(0.35f). The other overload builds SwitchColors directly from its arguments
 * and does not consult the theme at all.
 */
package com.meta.spatial.uiset.control

import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme
import com.meta.spatial.uiset.util.extension.withAlphaMultiplier

object SwitchDefaults {

  /**
   * This must be called from composition, because it reads SpatialTheme.colorScheme each time it
   * runs.
   */
  @Composable
  fun colors() = getDefaultSwitchColors(SpatialTheme.colorScheme)

  /**
   * An omitted argument stays Color.Unspecified rather than falling back to the theme default, so
   * callers who want only partial overrides must pass every color they need.
   */
  @Composable
  fun colors(
      checkedThumbColor: Color = Color.Unspecified,
      checkedTrackColor: Color = Color.Unspecified,
      checkedBorderColor: Color = Color.Unspecified,
      checkedIconColor: Color = Color.Unspecified,
      uncheckedThumbColor: Color = Color.Unspecified,
      uncheckedTrackColor: Color = Color.Unspecified,
      uncheckedBorderColor: Color = Color.Unspecified,
      uncheckedIconColor: Color = Color.Unspecified,
      disabledCheckedThumbColor: Color = Color.Unspecified,
      disabledCheckedTrackColor: Color = Color.Unspecified,
      disabledCheckedBorderColor: Color = Color.Unspecified,
      disabledCheckedIconColor: Color = Color.Unspecified,
      disabledUncheckedThumbColor: Color = Color.Unspecified,
      disabledUncheckedTrackColor: Color = Color.Unspecified,
      disabledUncheckedBorderColor: Color = Color.Unspecified,
      disabledUncheckedIconColor: Color = Color.Unspecified,
  ): SwitchColors =
      SwitchColors(
          checkedThumbColor = checkedThumbColor,
          checkedTrackColor = checkedTrackColor,
          checkedBorderColor = checkedBorderColor,
          checkedIconColor = checkedIconColor,
          uncheckedThumbColor = uncheckedThumbColor,
          uncheckedTrackColor = uncheckedTrackColor,
          uncheckedBorderColor = uncheckedBorderColor,
          uncheckedIconColor = uncheckedIconColor,
          disabledCheckedThumbColor = disabledCheckedThumbColor,
          disabledCheckedTrackColor = disabledCheckedTrackColor,
          disabledCheckedBorderColor = disabledCheckedBorderColor,
          disabledCheckedIconColor = disabledCheckedIconColor,
          disabledUncheckedThumbColor = disabledUncheckedThumbColor,
          disabledUncheckedTrackColor = disabledUncheckedTrackColor,
          disabledUncheckedBorderColor = disabledUncheckedBorderColor,
          disabledUncheckedIconColor = disabledUncheckedIconColor,
      )

  /**
   * The checked and unchecked states share secondaryControlButton for the thumb and differ only in
   * track color, secondaryControlBackground versus secondaryButton. The checked icon reuses the
   * checked track color.
   */
  private fun getDefaultSwitchColors(spatialColorScheme: SpatialColorScheme) =
      SwitchColors(
          checkedThumbColor = spatialColorScheme.secondaryControlButton,
          checkedTrackColor = spatialColorScheme.secondaryControlBackground,
          checkedBorderColor = Color.Unspecified,
          checkedIconColor = spatialColorScheme.secondaryControlBackground,
          uncheckedThumbColor = spatialColorScheme.secondaryControlButton,
          uncheckedTrackColor = spatialColorScheme.secondaryButton,
          uncheckedBorderColor = Color.Unspecified,
          uncheckedIconColor = Color.Unspecified,
          disabledCheckedThumbColor =
              spatialColorScheme.controlButton.withAlphaMultiplier(0.35f),
          disabledCheckedTrackColor =
              spatialColorScheme.primaryButton.withAlphaMultiplier(0.35f),
          disabledCheckedBorderColor = Color.Unspecified,
          disabledCheckedIconColor =
              spatialColorScheme.primaryButton.withAlphaMultiplier(0.35f),
          disabledUncheckedThumbColor =
              spatialColorScheme.controlButton.withAlphaMultiplier(0.35f),
          disabledUncheckedTrackColor =
              spatialColorScheme.secondaryButton.withAlphaMultiplier(0.35f),
          disabledUncheckedBorderColor = Color.Unspecified,
          disabledUncheckedIconColor = Color.Unspecified,
      )
}
