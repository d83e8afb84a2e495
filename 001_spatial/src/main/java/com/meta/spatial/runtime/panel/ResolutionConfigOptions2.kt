package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

/**
 * Controls the resolution (in pixels) of the panel texture used to render the panel UI.
 *
 * ### Resolution attributes
 * The resolution can be set using any combination of:
 * - [heightInPx] and [widthInPx]: Explicit pixel dimensions for the panel texture.
 * - [heightInDp] and [widthInDp]: Dimensions in dp, which are converted to pixels using [dpi].
 * - [ratio]: A proportional scaling factor between height and width.
 * - Fallback (deprecated): [fractionOfScreen] is a simple all-purpose value that scales the
 *   eye buffer width. Avoid using this in favor of explicit resolution settings whenever possible.
 *
 * If a resolution value is 0, that dimension will be inferred from the others - for example, if
 * [heightInPx] is unset, it will be derived from the calculated width using [ratio].
 */
@SpatialSDKExperimentalAPI
data class ResolutionConfigOptions2(
    /**
     * The height of the panel in **pixels**.
     *
     * This value takes precedence over [heightInDp] and [ratio].
     * If set to `0`, the height will be determined by other attributes.
     */
    var heightInPx_: Int = 0,
    /**
     * The width of the panel in **pixels**.
     *
     * This value takes precedence over [widthInDp] and [fractionOfScreen].
     * If set to `0`, the width will be determined by other attributes.
     */
    var widthInPx_: Int = 0,
    /**
     * The height of the panel in **dp**, converted to pixels using [dpi].
     *
     * Used only if [heightInPx_] is `0`. Ignored otherwise.
     * If set to `0`, the height will be derived using other attributes.
     */
    var heightInDp: Float = 0f,
    /**
     * The width of the panel in **dp**, converted to pixels using [dpi].
     *
     * Used only if [widthInPx_] is `0`. Ignored otherwise.
     * If set to `0`, the width will be derived using other attributes.
     */
    var widthInDp: Float = 0f,
    /**
     * Density per inch (dpi) used to convert dp values to pixels.
     *
     * Applies only to [heightInDp] and [widthInDp]. Has no effect otherwise.
     */
    var dpi: Int = DEFAULT_DPI,
    /**
     * The height-to-width ratio.
     *
     * If no height is specified, the height is computed from the width with this ratio.
     * Values below `0.0001` are replaced by `0.75`. If the height is set explicitly, this value
     * is ignored.
     */
    var ratio: Float = 0f,
    /**
     * Deprecated: Use explicit pixel, dp, or ratio-based dimensions instead.
     */
    @Deprecated(
        message = "Use other other attributes to specify resolution"
    )
    var fractionOfScreen: Float = 0.5f,
) : PanelConfigOptions2.Node() {

  var heightInPx: Int
    get() {
      // Precedence is pixels, then dp, then derivation from the width. Zero or negative values
      // count as unset.
      if (heightInPx_ > 0) return heightInPx_
      // At the default 288 dpi, 100 dp gives 100 * 288 / 160 = 180 px, truncated toward zero.
      if (heightInDp > 0f) return dpToPx(heightInDp, dpi)
      // Reading the height writes 0.75 back into ratio, so later reads of ratio see 0.75.
      if (ratio < 0.0001f) {
        ratio = 0.75f // fall back case
      }
      // With every value unset, 1032 * 0.75 = 774 px.
      return (widthInPx * ratio).toInt()
    }
    set(value) {
      // Writes only the raw field. Setting 0 returns the height to derivation.
      heightInPx_ = value
    }

  var widthInPx: Int
    get() {
      if (widthInPx_ > 0) return widthInPx_
      if (widthInDp > 0f) return dpToPx(widthInDp, dpi)
      // With the default 0.5 fraction, 2064 * 0.5 = 1032 px, which equals DEFAULT_WIDTH.
      return (EYEBUFFER_WIDTH * fractionOfScreen).toInt()
    }
    set(value) {
      widthInPx_ = value
    }

  companion object {
    /**
     * 160 dp-per-inch is the baseline density, so dp equals px at 160 dpi. A dpi of 0 yields 0 px.
     */
    private fun dpToPx(dp: Float, dpi: Int): Int = (dp * dpi / 160.0f).toInt()

    private fun pxToDp(px: Int, dpi: Int): Float = px * 160.0f / dpi

    const val EYEBUFFER_WIDTH = 2064
    const val EYEBUFFER_HEIGHT = 2208
    const val DEFAULT_DPI = 288
    const val DEFAULT_WIDTH = 1032.0f
  }
}
