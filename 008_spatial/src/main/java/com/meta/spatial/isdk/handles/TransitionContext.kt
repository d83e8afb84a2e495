package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

/** Context information needed for state transition calculations. */
internal data class TransitionContext(
    val currentTime: Long,
    val currentAlpha: Float,
    val currentOuterRadius: Float,
    val highlightPos: Vector3?,
    val panelWorldTransform: Pose,
    val focusedInputSource: Entity?,
    val oldFocusedInputSource: Entity?,
)
