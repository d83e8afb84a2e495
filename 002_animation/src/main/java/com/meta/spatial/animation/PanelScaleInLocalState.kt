package com.meta.spatial.animation

import com.meta.spatial.core.Vector3

/** Used to store state of the Panel if it's currently animating
  * @property startTimeInMs - The time at which this animation should start
  * @property durationInMs - The duration of the animation in ms
  * @property initialScale - The scale at start
  *  */
data class PanelScaleInLocalState(
    val startTimeInMs: Long,
    val durationInMs: Long,
    val initialScale: Vector3,
    var isComplete: Boolean = false,
)
