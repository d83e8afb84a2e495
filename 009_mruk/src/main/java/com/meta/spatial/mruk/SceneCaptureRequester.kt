/*
 * Chained after an earlier stage, either requests a scene capture and then restarts discovery, or
 * passes through with an already completed stage.
 */
package com.meta.spatial.mruk

import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

internal class SceneCaptureRequester(
    private val requestSceneCaptureIfNoDataFound: Boolean,
    private val feature: MRUKFeature,
    private val removeMissingRooms: Boolean,
    private val sceneModel: SceneModel,
) : Function1<Void?, CompletionStage<Void?>> {
  override fun invoke(it: Void?): CompletionStage<Void?> {
    // Capture is requested only when the flag is set and feature.rooms is still empty after the
    // earlier stage.
    return if (requestSceneCaptureIfNoDataFound && feature.rooms.isEmpty()) {
      Log.i("MRUK", "No rooms found, requesting scene capture")
      val sceneCaptureFuture = feature.systemManager.scene.requestSceneCapture()

      // Discovery starts only once the capture stage completes, reusing removeMissingRooms and the
      // converted scene model.
      sceneCaptureFuture.thenCompose { _ ->
        MRUKNative.startDiscovery(
            removeMissingRooms,
            feature.convertSceneModelToNative(sceneModel),
        ) as CompletionStage<Void?>
      }
    } else {
      Log.i("MRUK", "loadSceneFromDevice found rooms")
      // A completed stage lets the caller's chain continue at once.
      CompletableFuture.completedFuture(null)
    }
  }
}
