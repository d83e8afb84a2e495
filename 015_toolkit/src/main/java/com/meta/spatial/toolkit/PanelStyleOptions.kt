package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * Provide options for the panel style.
 *
 * These options customize how panels render their backgrounds and themes.
 *
 * @param themeResourceId The theme resource ID (e.g., R.style.Theme_AppCompat). Defaults to
 *   [R.style.SpatialSDKTransparentTheme] which makes the panel background transparent.
 */
open class PanelStyleOptions(
    open val themeResourceId: Int = R.style.SpatialSDKTransparentTheme
) : PanelConfigOptionsModifier {
  /**
   * This overwrites any theme already on options, so among several modifiers the last one applied
   * decides the theme.
   */
  override fun applyTo(options: PanelConfigOptions) {
    options.themeResourceId = themeResourceId
  }
}
