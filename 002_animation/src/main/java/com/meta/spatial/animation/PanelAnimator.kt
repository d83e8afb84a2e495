package com.meta.spatial.animation

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.PanelSceneObject

/**
 * Base of the panel animators (e.g. PanelZoomOutAnimator): its driver calls start once, onPlaying
 * on each frame of the animation and complete at its end.
 */
@SpatialSDKExperimentalAPI
abstract class PanelAnimator(val id: Long) {
  open fun start(entity: Entity, panel: PanelSceneObject, animation: PanelAnimation) {}

  open fun onPlaying(entity: Entity, panel: PanelSceneObject, animation: PanelAnimation) {}

  open fun complete(entity: Entity, panel: PanelSceneObject, animation: PanelAnimation) {}
}

/** One run of a PanelAnimator: its length and the time played so far, in ms. */
@SpatialSDKExperimentalAPI
class PanelAnimation(val durationInMs: Long, var expiredTimeInMs: Long = 0)
