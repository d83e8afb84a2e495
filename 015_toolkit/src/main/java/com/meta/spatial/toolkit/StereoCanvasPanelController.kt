package com.meta.spatial.toolkit

import com.meta.spatial.toolkit.stereocanvas.internal.StereoCanvasSurfaceLayer

/** Coordinates drawing into a [StereoCanvasSurfaceLayer]. */
public class StereoCanvasPanelController(
    private val stereoCanvasSurfaceLayer: StereoCanvasSurfaceLayer
) {
  /**
   * Begin rendering into the canvas.
   *
   * @param render Callback that can draw into the canvas.
   * @return the value reported by the surface layer for this render request.
   */
  public fun requestRender(render: (StereoCanvasPanelScope.() -> Unit)): Boolean {
    // The result comes straight from the surface layer's withCanvas. Nothing is checked or retried
    // here.
    return stereoCanvasSurfaceLayer.withCanvas(render)
  }
}
