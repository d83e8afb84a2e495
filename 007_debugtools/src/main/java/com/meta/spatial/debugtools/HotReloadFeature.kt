/*
 * Hooks hot reload into the app through two broadcasts, registered once the scene is ready and
 * unregistered at shutdown. A push-complete broadcast is forwarded to the AssetReloadSystem that
 * systemsToRegister builds from the activity's mesh and glXF managers. An availability check is
 * answered by setting the broadcast result.
 */
package com.meta.spatial.debugtools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemBase
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.MeshCreationSystem

class HotReloadFeature(val activity: AppSystemActivity) : SpatialFeature {

  override fun onSceneReady() {
    // RECEIVER_EXPORTED lets senders outside this app reach both receivers.
    activity.registerReceiver(
        reloadReceiver,
        IntentFilter("com.meta.spatial.debugtools.HOT_RELOAD_PUSH_COMPLETE"),
        Context.RECEIVER_EXPORTED,
    )
    activity.registerReceiver(
        featureCheckReceiver,
        IntentFilter("com.meta.spatial.debugtools.CHECK_HOT_RELOAD_FEATURE_AVAILABLE"),
        Context.RECEIVER_EXPORTED,
    )
  }

  override fun onSpatialShutdown() {
    activity.unregisterReceiver(reloadReceiver)
    activity.unregisterReceiver(featureCheckReceiver)
  }

  val reloadReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          Log.d("HotReloadFeature", "Received reload completion intent")
          // Depends on systemsToRegister having added AssetReloadSystem; the cast throws if it is
          // absent.
          val assetReloadSystem =
              activity.systemManager.findSystem<AssetReloadSystem>() as AssetReloadSystem
          assetReloadSystem.receivedCompletionIntent()
        }
      }

  val featureCheckReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          Log.d("HotReloadFeature", "Received feature check intent")
          // Result code 1 tells the sender that hot reload is available
          resultCode = 1
          // Result fields reach the sender only when the check arrives as an ordered broadcast.
          resultData = "HotReloadFeature is available"
        }
      }

  override fun systemsToRegister(): List<SystemBase> {
    // MeshCreationSystem must already be registered when this runs, or the cast throws.
    val meshCreationSystem =
        activity.systemManager.findSystem<MeshCreationSystem>() as MeshCreationSystem
    return listOf(
        AssetReloadSystem(activity, meshCreationSystem.meshManager, activity.glXFManager)
    )
  }
}
