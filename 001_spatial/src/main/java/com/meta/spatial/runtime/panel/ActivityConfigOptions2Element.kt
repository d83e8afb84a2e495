/*
 * Immutable description of an activity-backed panel: create builds an ActivityConfigOptions2 node
 * from it, and update copies both fields onto an existing node.
 */
package com.meta.spatial.runtime.panel

import android.content.Intent

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
public data class ActivityConfigOptions2Element(
    public val activityClass: Class<*>? = null,
    public val panelIntent: Intent? = null,
) : PanelConfigOptions2Element<ActivityConfigOptions2>() {

  /**
   * Exactly one source may be set; both null or both non-null throws IllegalArgumentException at
   * construction.
   */
  init {
    require((activityClass != null && panelIntent == null) ||
        (activityClass == null && panelIntent != null)) {
          "One of activityClass and panelIntent must be set"
        }
  }

  override fun create(): ActivityConfigOptions2 {
    return ActivityConfigOptions2(activityClass, panelIntent)
  }

  override fun update(node: ActivityConfigOptions2) {
    node.activityClass = activityClass
    node.panelIntent = panelIntent
  }
}
