/*
 * Maps StereoCanvasLayout and panel shape options to runtime values: the StereoMode for each
 * layout, and full texture size from per-eye size, doubling width for side-by-side and height for
 * top-bottom.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.StereoMode

/**
 * Shapes other than quad or cylinder report 0 meters.
 */
internal fun MediaPanelShapeOptions.widthInMeters(): Float =
    when (this) {
      is QuadShapeOptions -> width
      is CylinderShapeOptions -> width
      else -> 0f
    }

internal fun StereoCanvasLayout.toStereoMode(): StereoMode =
    when (this) {
      StereoCanvasLayout.Mono -> StereoMode.None
      StereoCanvasLayout.SideBySide -> StereoMode.LeftRight
      StereoCanvasLayout.TopBottom -> StereoMode.UpDown
    }

/**
 * For example, a 1000 px per-eye width gives 2000 px for SideBySide and 1000 px for Mono or
 * TopBottom.
 */
internal fun StereoCanvasLayout.fullWidthPx(perEyeWidthPx: Int): Int =
    when (this) {
      StereoCanvasLayout.Mono -> perEyeWidthPx
      StereoCanvasLayout.SideBySide -> perEyeWidthPx * 2
      StereoCanvasLayout.TopBottom -> perEyeWidthPx
    }

internal fun StereoCanvasLayout.fullHeightPx(perEyeHeightPx: Int): Int =
    when (this) {
      StereoCanvasLayout.Mono -> perEyeHeightPx
      StereoCanvasLayout.SideBySide -> perEyeHeightPx
      StereoCanvasLayout.TopBottom -> perEyeHeightPx * 2
    }
