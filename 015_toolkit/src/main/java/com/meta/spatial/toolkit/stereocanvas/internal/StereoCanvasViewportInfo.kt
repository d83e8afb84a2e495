package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Rect
import com.meta.spatial.toolkit.StereoCanvasLayout

/** Viewport metadata describing how the panel surface is subdivided into eye regions. */
internal data class StereoCanvasViewportInfo(
    val layout: StereoCanvasLayout,
    val surfaceWidthPx: Int,
    val surfaceHeightPx: Int,
    val leftEyeRect: Rect,
    val rightEyeRect: Rect,
    val perEyeWidthPx: Int,
    val perEyeHeightPx: Int,
)
