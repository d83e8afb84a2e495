package com.meta.spatial.toolkit

import android.graphics.Canvas
import android.graphics.Color

/**
 * Exposes the surface-specific properties and drawing helpers available to [StereoCanvasPanelRenderer].
 */
interface StereoCanvasPanelScope {
  /**
   * Size of one eye's pane; the full surface size is derived from these through layout.
   */
  val perEyeWidthPx: Int
  val perEyeHeightPx: Int
  val layout: StereoCanvasLayout
  val panelDistanceMeters: Float
  val ipdMeters: Float
  val panelWidthMeters: Float

  /** Clears the entire canvas to [color]. */
  fun clear(color: Int = Color.TRANSPARENT)

  /** Draws the same pixels to either eye or both eyes based on [layout]. */
  fun drawFlat(draw: (Canvas) -> Unit)

  /** Draws a stereo pair offset in depth by [depthOffsetMeters]. */
  fun drawStereo(depthOffsetMeters: Float, draw: (Canvas) -> Unit)

  /** Draws stereo panes shifted by a raw disparity of [disparityPx]. */
  fun drawStereoRaw(disparityPx: Float, draw: (Canvas) -> Unit)

  companion object {
    /** Fallback IPD in meters; must be greater than zero. */
    @JvmStatic
    var defaultStereoFallbackIpdMeters: Float = 0.063f
      set(value) {
        // Zero and negative values are rejected; the initial 0.063 skips the setter but already
        // satisfies this.
        require(value > 0f) { "defaultStereoFallbackIpdMeters must be > 0." }
        field = value
      }
  }
}
