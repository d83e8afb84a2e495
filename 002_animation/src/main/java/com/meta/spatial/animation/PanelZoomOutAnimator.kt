/*
 * Shrinks a panel entity away: start records its scale, each playing frame scales it down linearly
 * by elapsed fraction of the duration, and completion destroys the entity.
 */
package com.meta.spatial.animation

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.Scale
import kotlin.math.min
import kotlin.random.Random

@SpatialSDKExperimentalAPI
class PanelZoomOutAnimator(id: Long = Random.nextLong()) : PanelAnimator(id) {
    var initialScale: Vector3 = Vector3(1f, 1f, 1f)

    override fun start(entity: Entity, panel: PanelSceneObject, animation: PanelAnimation) {
        // Falls back to unit scale when the entity has no Scale component.
        initialScale = entity.tryGetComponent<Scale>()?.scale ?: Vector3(1f)
    }

    override fun onPlaying(entity: Entity, panel: PanelSceneObject, animation: PanelAnimation) {
        // Clamped at 1 so late frames never flip the scale negative; 300 of 600 ms gives 0.5,
        // halving the scale.
        val fraction = min(animation.expiredTimeInMs.toFloat() / animation.durationInMs.toFloat(), 1f)
        // Shrink linearly from the initial scale down to zero over the animation's duration
        val currentScale = initialScale * (1f - fraction)
        entity.setComponent(Scale(currentScale))
    }

    override fun complete(entity: Entity, panel: PanelSceneObject, animation: PanelAnimation) {
        // The entity is removed outright rather than left at zero scale.
        entity.destroy()
    }
}
