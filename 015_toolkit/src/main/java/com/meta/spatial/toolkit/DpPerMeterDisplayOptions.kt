package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType

/**
 * Configures panel display options for cylinder and quad panel shapes only. The panel is measured
 * in meters, but the UI is measured in density-independent pixels (*dp*).
 *
 * The layout size in dp is the panel size in meters multiplied by [dpPerMeter], and the layout
 * density is the default DPI multiplied by [resolutionScale].
 *
 * @param dpPerMeter Ratio between physical panel size in the scene and UI panel size in
 *   density-independent pixels.
 * @param resolutionScale UI layout resolution multiplier, useful for increasing or decreasing the
 *   size of individual text elements in proportion to other UI elements on the panel.
 */
data class DpPerMeterDisplayOptions(
    val dpPerMeter: Float = 500.0f,
    val resolutionScale: Float = 1.0f,
) : PanelConfigOptionsModifier, UIPanelDisplayOptions {
  override fun applyTo(options: PanelConfigOptions) {
    // The shape is checked before anything is written, so other shapes throw and leave the options
    // untouched.
    if (options.panelShapeType !in listOf(PanelShapeType.QUAD, PanelShapeType.CYLINDER)) {
      throw IllegalArgumentException(
          "DpPerMeterDisplay can only be used with Quad or Cylinder shapes")
    }
    // If we are Quad / Cylinder shape, the input/output width/height should be in the meter scale.
    options.layoutWidthInDp = options.width * dpPerMeter
    options.layoutHeightInDp = options.height * dpPerMeter
    // toInt() truncates toward zero, so 288 * 1.5 = 432, while a very small scale gives 0 DPI.
    options.layoutDpi = (DpDisplayOptions.DEFAULT_DPI * resolutionScale).toInt()
  }
}
