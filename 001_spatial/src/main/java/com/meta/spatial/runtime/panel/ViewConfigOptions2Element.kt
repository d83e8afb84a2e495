/*
 * Describes a panel's content view, given either as a layout resource or as a function that
 * creates the view from a Context, and builds or rewrites a ContentViewConfigOptions2 node from
 * it.
 */
package com.meta.spatial.runtime.panel

import android.content.Context
import android.view.View
import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
data class ViewConfigOptions2Element(
    val layoutResourceId: Int? = null,
    val viewCreator: ((Context) -> View)? = null
) : PanelConfigOptions2Element<ContentViewConfigOptions2>() {

  init {
    // Exactly one source is allowed: both set or both null throws IllegalArgumentException.
    require((layoutResourceId == null) != (viewCreator == null)) {
      "One of activityClass and panelIntent must be set"
    }
  }

  override fun create() = ContentViewConfigOptions2(layoutResourceId, viewCreator)

  /**
   * Both fields are copied, including the null one, so the node's previous source is cleared.
   */
  override fun update(node: ContentViewConfigOptions2) {
    node.layoutResourceId = layoutResourceId
    node.viewCreator = viewCreator
  }
}
