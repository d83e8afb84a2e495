package com.meta.spatial.animation

import com.meta.spatial.core.SpatialSDKExperimentalAPI

/**
 * Local state used to track the animation type, start time, duration, radius, and status of a
 * panel quad cylinder animation.
 */
@SpatialSDKExperimentalAPI
data class PanelQuadCylinderLocalState(
    var type: PanelQuadCylinderAnimationType,
    val startTimeInMs: Long,
    val durationInMs: Long,
    var initialRadius: Float,
    var targetRadius: Float,
    var status: PanelQuadCylinderAnimationStatus,
    val isGrabbableEnabled: Boolean,
)
