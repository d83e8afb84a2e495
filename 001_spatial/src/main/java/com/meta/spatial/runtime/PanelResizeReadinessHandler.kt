package com.meta.spatial.runtime

import android.view.View
import com.meta.spatial.core.SpatialSDKExperimentalAPI

/**
 * Handler to control when panel resize completes.
 *
 * Panel implementers provide custom readiness logic that decides when the panel's views are
 * ready after a resize.
 */
@SpatialSDKExperimentalAPI
fun interface PanelResizeReadinessHandler {
  /**
   * Wait for the rendering pipeline to be ready, then call [onReady].
   *
   * Implementations should call [onReady] exactly once on every code path, either after
   * readiness is detected or as a fallback, so the panel doesn't hang indefinitely.
   *
   * @param rootView The root view containing the panel content.
   * @param onReady Runnable to execute when the panel is ready. Call exactly once, also on
   *                error paths.
   */
  fun awaitReady(rootView: View, onReady: Runnable)
}
