package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * Configures panel display options for a fixed-size panel measured in density-independent pixels
 * (*dp*).
 *
 * The formula for converting dp (density-independent pixels) to physical pixels is: physical
 * pixels = dp value * DPI / 160
 *
 * Where:
 * - **DPI (Dots Per Inch)**: The number of physical pixels per logical inch.
 * - **160 DPI**: Is the baseline defined by Android (one dp is equal to one px at 160 DPI).
 *
 * @param width UI layout width in density-independent pixels.
 * @param height UI layout height in density-independent pixels.
 * @param dpi UI layout density in dots-per-inch.
 */
data class DpDisplayOptions(
    val width: Float,
    val height: Float,
    val dpi: Int = DEFAULT_DPI,
) : PanelConfigOptionsModifier, UIPanelDisplayOptions {
  /**
   * This only copies values; the pixel conversion happens later. For example, 400 dp at the
   * default 288 DPI gives 400 * 288 / 160 = 720 physical pixels.
   */
  override fun applyTo(options: PanelConfigOptions) {
    options.layoutWidthInDp = width
    options.layoutHeightInDp = height
    options.layoutDpi = dpi
  }

  companion object {
    const val DEFAULT_DPI: Int = 288
  }
}
