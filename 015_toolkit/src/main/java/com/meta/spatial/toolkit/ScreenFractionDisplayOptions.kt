package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * If you set these display options on a panel, you will get a panel that is sized to a fixed
 * fraction of the screen.
 */
data class ScreenFractionDisplayOptions(val fraction: Float = 0.5f) :
    PanelConfigOptionsModifier, UIPanelDisplayOptions {
  /**
   * The fraction is passed through unchecked; the default 0.5 gives half the screen.
   */
  override fun applyTo(options: PanelConfigOptions) {
    options.fractionOfScreen = fraction
  }
}
