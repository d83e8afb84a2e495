/*
 * Gives a render callback a drawing scope over one locked `Canvas` that a viewport splits into
 * per-eye rectangles. Viewer distance and IPD are read from the scene once, when the scope is
 * built. Every draw call goes through `drawToEye`, which clips and translates to one eye rect,
 * then restores the canvas. `drawStereo` turns a depth offset in meters into a pixel disparity
 * that is split between the eyes. In `Mono` layout only the left rect is drawn.
 */
package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect

import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.StereoCanvasLayout
import com.meta.spatial.toolkit.StereoCanvasPanelScope
import com.meta.spatial.toolkit.getAbsoluteTransform

/** The scope passed to a [com.meta.spatial.toolkit.StereoCanvasPanel] render callback. */
internal class StereoCanvasPanelScopeImpl(
    private val canvas: Canvas,
    private val viewport: StereoCanvasViewportInfo,
    scene: Scene,
    entity: Entity,
    override val panelWidthMeters: Float,
) : StereoCanvasPanelScope {

  override val perEyeWidthPx: Int = viewport.perEyeWidthPx

  override val perEyeHeightPx: Int = viewport.perEyeHeightPx

  override val layout: StereoCanvasLayout = viewport.layout

  /**
   * Straight-line distance from the viewer pose's translation to the entity's absolute
   * translation.
   */
  override val panelDistanceMeters: Float =
      scene.getViewerPose().t.distanceTo(getAbsoluteTransform(entity).t)

  /**
   * Horizontal eye separation, right x minus left x. A zero, negative or NaN result fails `it >
   * 0f` and falls back to the default.
   */
  override val ipdMeters: Float =
      scene.getEyeOffsets().let { (l, r) -> r.x - l.x }
          .takeIf { it > 0f } ?: StereoCanvasPanelScope.defaultStereoFallbackIpdMeters

  override fun clear(color: Int) {
    // The `CLEAR` pass wipes the previous frame first, so a translucent `color` does not blend
    // onto old pixels.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    if (color != Color.TRANSPARENT) canvas.drawColor(color)
  }

  override fun drawFlat(draw: Canvas.() -> Unit) {
    drawToEye(viewport.leftEyeRect, shiftXPx = 0f, draw)
    // In `Mono` both rects cover the same area, so drawing twice would only repeat the same
    // pixels.
    if (viewport.layout != StereoCanvasLayout.Mono) {
      drawToEye(viewport.rightEyeRect, shiftXPx = 0f, draw)
    }
  }

  override fun drawStereo(depthOffsetMeters: Float, draw: Canvas.() -> Unit) {
    drawStereoRaw(computeDisparityPx(depthOffsetMeters), draw)
  }

  /** Draws [draw] with a per-eye horizontal [disparityPx] applied (0 = screen plane). */
  override fun drawStereoRaw(disparityPx: Float, draw: Canvas.() -> Unit) {
    if (viewport.layout == StereoCanvasLayout.Mono) {
      drawToEye(viewport.leftEyeRect, shiftXPx = 0f, draw)
      return
    }
    // The disparity is split evenly in opposite directions: 10 px moves left-eye content +5 px and
    // right-eye content -5 px.
    drawToEye(viewport.leftEyeRect, disparityPx / 2f, draw)
    drawToEye(viewport.rightEyeRect, -disparityPx / 2f, draw)
  }

  // disparity = f * IPD / D_c, with D_c = panelDistance - depthOffset, f = px/m along the width.
  private fun computeDisparityPx(depthOffsetMeters: Float): Float {
    // Example: IPD 0.063, offset 0.5, distance 2, 1000 px per eye across a 1 m panel gives 1000
    // px/m and a content distance of 1.5, so 0.063·0.5·1000/1.5 = 21 px.
    if (depthOffsetMeters == 0f || panelWidthMeters <= 0f) return 0f
    val contentDistance = panelDistanceMeters - depthOffsetMeters
    // Content closer than 1 cm, or behind the viewer, gets no disparity, which avoids dividing by
    // a tiny or negative distance.
    if (contentDistance < MIN_CONTENT_DISTANCE_METERS) return 0f
    val panelPxPerMeter = viewport.perEyeWidthPx / panelWidthMeters
    return ipdMeters * depthOffsetMeters * panelPxPerMeter / contentDistance
  }

  private fun drawToEye(rect: Rect, shiftXPx: Float, draw: Canvas.() -> Unit) {
    // Saving and restoring in `finally` keeps one eye's clip and translation from leaking into the
    // next eye or later draws, even if `draw` throws.
    val saveCount = canvas.save()
    try {
      canvas.clipRect(rect)
      // The clip uses surface coordinates; after the translation the callback draws with (0,0) at
      // the rect's top-left, offset by `shiftXPx`.
      canvas.translate(rect.left + shiftXPx, rect.top.toFloat())
      canvas.draw()
    } finally {
      canvas.restoreToCount(saveCount)
    }
  }

  private companion object {
    const val MIN_CONTENT_DISTANCE_METERS = 0.01f
  }
}
