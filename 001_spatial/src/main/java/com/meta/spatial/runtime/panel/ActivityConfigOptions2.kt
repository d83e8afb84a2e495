/*
 * Turns the panel's activity setting into a Context-to-Intent factory: a supplied panelIntent is
 * returned unchanged, otherwise a fresh Intent for activityClass is built on each call.
 */
package com.meta.spatial.runtime.panel

import android.content.Context
import android.content.Intent

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
public data class ActivityConfigOptions2(
    public var activityClass: Class<*>? = null,
    public var panelIntent: Intent? = null,
) : LayoutOptions() {

  public fun getIntent(): ((context: Context) -> Intent) {
    if (panelIntent != null) {
      return { _ -> panelIntent!! }
    } else {
      return { context ->
        Intent(context, activityClass).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
      }
    }
  }
}
