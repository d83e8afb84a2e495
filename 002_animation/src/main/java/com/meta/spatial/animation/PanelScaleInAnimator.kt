package com.meta.spatial.animation

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.SceneObjectSystem

/**
 * Scales a Panel asset from its [PanelScaleInLocalState.initialScale] to the default scale over
 * [PanelScaleInLocalState.durationInMs].
 */
@SpatialSDKExperimentalAPI
object PanelScaleInAnimator {
  fun animate(
      ent: Entity,
      localState: PanelScaleInLocalState,
      systemManager: SystemManager,
  ) {
    val startTimeInMs = localState.startTimeInMs
    val durationInMs: Long = localState.durationInMs
    val initialScale: Vector3 = localState.initialScale
    val targetScale: Vector3 = Vector3(1f)
    // Per-axis distance still to grow, not the panel size: an initial 0.01 gives 0.99 on each
    // axis.
    val panelSize: Vector3 =
        Vector3(
            targetScale.x - initialScale.x,
            targetScale.y - initialScale.y,
            targetScale.z - initialScale.z,
        )

    // Compute the elapsed time with respect to animation duration.
    val curTime: Long = DataModel.getLocalDataModelTime()
    val elapsedTimeInMs: Long = curTime - startTimeInMs
    // Before the start time the scale is left untouched.
    if (elapsedTimeInMs < 0) return

    // When the animation duration is reached, set the scale to 1f.
    if (elapsedTimeInMs > durationInMs) {
      val sceneObject = systemManager.findSystem<SceneObjectSystem>().getSceneObject(ent)
      sceneObject?.thenAccept { systemObject ->
        systemObject.setScale(Vector3(1f))
      }
      // Marked complete even when no scene object exists, since a null result skips only the scale
      // write.
      localState.isComplete = true
      return
    }

    // Scale the panel from its initial value over the duration in ms.
    val fraction = elapsedTimeInMs.toFloat() / durationInMs.toFloat()
    val scaledDiff =
        Vector3(
            panelSize.x * fraction,
            panelSize.y * fraction,
            panelSize.z * fraction,
        )
    val newScale =
        Vector3(
            initialScale.x + scaledDiff.x,
            initialScale.y + scaledDiff.y,
            initialScale.z + scaledDiff.z,
        )

    val sceneObject = systemManager.findSystem<SceneObjectSystem>().getSceneObject(ent)
    sceneObject?.thenAccept { systemObject ->
      systemObject.setScale(newScale)
    }
  }
}
