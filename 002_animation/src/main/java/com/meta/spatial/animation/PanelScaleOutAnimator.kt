/*
 * Shrinks a panel linearly from the initial scale in a PanelScaleOutLocalState toward zero, using
 * local data-model time. Each call does nothing before the start time and sets isComplete once the
 * elapsed time passes the duration.
 */
package com.meta.spatial.animation

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.SceneObjectSystem

@SpatialSDKExperimentalAPI
object PanelScaleOutAnimator {
  fun animate(
      ent: Entity,
      panelLocalState: PanelScaleOutLocalState,
      systemManager: SystemManager,
  ) {
    val startTimeInMs = panelLocalState.startTimeInMs
    val durationInMs = panelLocalState.durationInMs
    val initialScale = panelLocalState.initialScale

    val currentTime = DataModel.getLocalDataModelTime()
    val elapsedTime = currentTime - startTimeInMs

    if (elapsedTime < 0) {
      return
    }

    // When elapsed equals the duration, the code continues and sets the scale to zero; completion
    // is flagged only on a later call.
    if (elapsedTime > durationInMs) {
      panelLocalState.isComplete = true
      return
    }

    // Example: a duration of 500 and 125 ms elapsed give progress 0.75, so a scale of 2 becomes
    // 1.5.
    val progress = 1f - (elapsedTime.toFloat() / durationInMs)

    val newScale =
        Vector3(
            initialScale.x * progress,
            initialScale.y * progress,
            initialScale.z * progress,
        )

    val sceneObject = systemManager.findSystem<SceneObjectSystem>().getSceneObject(ent)
    // The scale is applied when the scene object future completes; a null result leaves the panel
    // unchanged.
    sceneObject?.thenAccept { it.setScale(newScale) }
  }
}
