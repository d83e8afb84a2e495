package com.meta.spatial.compose

import android.os.Bundle
import com.meta.spatial.core.SpatialFeature

/**
 * A [SpatialFeature] that facilitates the usage of compose in Spatial SDK panels.
 *
 * Forwards activity callbacks so the shared panel owner moves through the same lifecycle states as
 * the activity.
 */
class ComposeFeature : SpatialFeature {
  /**
   * One owner driven by the activity callbacks below, so anything observing it follows the
   * activity's create, start, resume, pause, stop, destroy order.
   */
  val panelViewLifecycleOwner = PanelViewLifecycleOwner()

  /**
   * savedInstanceState is not passed on; the owner always starts with empty saved state.
   */
  override fun onCreate(savedInstanceState: Bundle?) = panelViewLifecycleOwner.onCreate()

  override fun onStart() = panelViewLifecycleOwner.onStart()

  override fun onResume() = panelViewLifecycleOwner.onResume()

  override fun onPauseActivity() = panelViewLifecycleOwner.onPause()

  override fun onStopActivity() = panelViewLifecycleOwner.onStop()

  override fun onDestroy() = panelViewLifecycleOwner.onDestroy()
}
