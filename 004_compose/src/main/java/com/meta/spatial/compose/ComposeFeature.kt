package com.meta.spatial.compose

import android.os.Bundle
import com.meta.spatial.core.SpatialFeature

/**
 * Forwards activity callbacks so the shared panel owner moves through the same lifecycle states as
 * the activity.
 */
class ComposeFeature : SpatialFeature {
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
