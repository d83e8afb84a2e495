package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * Display options for explicit pixel dimensions.
 *
 * This allows users to set the media panel in a specific pixel resolution.
 *
 * @param width The pixel width of the panel.
 * @param height The pixel height of the panel.
 */
data class PixelDisplayOptions(val width: Int, val height: Int) :
    PanelConfigOptionsModifier, MediaPanelDisplayOptions {
  /**
   * Only the pixel layout size is set here. The panel's other size fields in options are left as
   * they were.
   */
  override fun applyTo(options: PanelConfigOptions) {
    options.layoutWidthInPx = width
    options.layoutHeightInPx = height
  }
}
