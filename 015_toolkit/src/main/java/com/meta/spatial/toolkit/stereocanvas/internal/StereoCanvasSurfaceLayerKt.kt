/*
 * Maps a layout and per-eye pixel size to the total surface size and each eye's rectangle within
 * that surface. Both sizes must be positive; otherwise `require` throws
 * `IllegalArgumentException`. The right-eye rect is placed after the left one along the axis that
 * the layout doubles.
 */
@file:JvmName("StereoCanvasSurfaceLayerKt")

package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Rect

import com.meta.spatial.toolkit.StereoCanvasLayout

/** Builds the [StereoCanvasViewportInfo] for [layout] at the given per-eye pixel dimensions. */
internal fun createViewportInfo(
    layout: StereoCanvasLayout,
    perEyeWidthPx: Int,
    perEyeHeightPx: Int,
): StereoCanvasViewportInfo {
  require(perEyeWidthPx > 0) { "perEyeWidthPx must be > 0." }
  require(perEyeHeightPx > 0) { "perEyeHeightPx must be > 0." }
  return when (layout) {
    // Both eyes share the full surface, which is one eye in size.
    StereoCanvasLayout.Mono ->
        StereoCanvasViewportInfo(
            layout = layout,
            surfaceWidthPx = perEyeWidthPx,
            surfaceHeightPx = perEyeHeightPx,
            leftEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
            rightEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
            perEyeWidthPx = perEyeWidthPx,
            perEyeHeightPx = perEyeHeightPx,
        )
    // The width is doubled: 640×480 per eye gives a 1280×480 surface, left rect (0,0,640,480) and
    // right rect (640,0,1280,480).
    StereoCanvasLayout.SideBySide ->
        StereoCanvasViewportInfo(
            layout = layout,
            surfaceWidthPx = perEyeWidthPx * 2,
            surfaceHeightPx = perEyeHeightPx,
            leftEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
            rightEyeRect = Rect(perEyeWidthPx, 0, perEyeWidthPx * 2, perEyeHeightPx),
            perEyeWidthPx = perEyeWidthPx,
            perEyeHeightPx = perEyeHeightPx,
        )
    // The height is doubled; the right eye takes the lower half, starting at y = `perEyeHeightPx`.
    StereoCanvasLayout.TopBottom ->
        StereoCanvasViewportInfo(
            layout = layout,
            surfaceWidthPx = perEyeWidthPx,
            surfaceHeightPx = perEyeHeightPx * 2,
            leftEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
            rightEyeRect = Rect(0, perEyeHeightPx, perEyeWidthPx, perEyeHeightPx * 2),
            perEyeWidthPx = perEyeWidthPx,
            perEyeHeightPx = perEyeHeightPx,
        )
  }
}
