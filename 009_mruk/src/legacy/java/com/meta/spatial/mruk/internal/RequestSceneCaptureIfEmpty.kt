/*
 * Acts as a step in a future chain: when enabled and the feature holds no rooms, it asks the
 * system to run scene capture and then starts native discovery with removeMissingRooms and the
 * V2_FALLBACK_V1 model. Otherwise it returns an already-completed future, so the chain continues
 * at once.
 */
package com.meta.spatial.mruk.internal

import android.util.Log
import com.meta.spatial.mruk.MRUKFeature
import com.meta.spatial.mruk.MRUKNative
import com.meta.spatial.mruk.MRUKNativeSceneModel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

internal class RequestSceneCaptureIfEmpty(
    private val requestSceneCaptureIfNoDataFound: Boolean,
    private val implementation: MRUKFeature,
    private val removeMissingRooms: Boolean
) : java.util.function.Function<Void?, CompletionStage<Void?>> {
  override fun apply(it: Void?): CompletionStage<Void?> {
    return if (requestSceneCaptureIfNoDataFound && implementation.rooms.isEmpty()) {
      Log.i("MRUK", "No rooms found, requesting scene capture")
      // Discovery waits for the capture stage; if capture fails, discovery is skipped and the
      // failure propagates.
      implementation.systemManager.scene.requestSceneCapture().thenCompose {
        MRUKNative.startDiscovery(removeMissingRooms, MRUKNativeSceneModel.V2_FALLBACK_V1)
      }
    } else {
      Log.i("MRUK", "loadSceneFromDevice found rooms")
      CompletableFuture.completedFuture(null)
    }
  }
}
