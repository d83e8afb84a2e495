package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Canvas
import android.view.Surface

import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.StereoCanvasLayout
import com.meta.spatial.toolkit.StereoCanvasPanelScope

/** Draws stereo canvas content into a [Surface] arranged according to [layout]. */
class StereoCanvasSurfaceLayer(
    private val surface: Surface,
    private val layout: StereoCanvasLayout,
    private val perEyeWidthPx: Int,
    private val perEyeHeightPx: Int,
    private val scene: Scene,
    private val entity: Entity,
    private val panelWidthMeters: Float,
) {
  /**
   * Built once. createViewportInfo throws here if either per-eye size is not positive.
   */
  private val viewport = createViewportInfo(layout, perEyeWidthPx, perEyeHeightPx)

  /**
   * Locks the canvas, runs [render] against it with a fresh [StereoCanvasPanelScopeImpl], then
   * unlocks and posts it. Returns false if the surface is invalid or no canvas could be locked.
   */
  fun withCanvas(render: (StereoCanvasPanelScope) -> Unit): Boolean {
    if (!surface.isValid) return false
    val canvas = lockCanvas() ?: return false
    try {
      render(StereoCanvasPanelScopeImpl(canvas, viewport, scene, entity, panelWidthMeters))
    } finally {
      surface.unlockCanvasAndPost(canvas)
    }
    return true
  }

  // Prefers a hardware canvas, falls back to a software one, and yields null if both fail.
  private fun lockCanvas(): Canvas? =
      runCatching {
            runCatching { (surface.lockHardwareCanvas()) }.getOrElse { (surface.lockCanvas(null)) }
          }
          .getOrNull()
}
