package com.meta.spatial.isdk.handles

/** Result of panel handle animation evaluation containing the current animated value and completion
 * status. */
data class PanelHandleAnimationResult(
    /** The current animated value. */
    val currentValue: Float,
    /** Whether the animation has reached its end. */
    val isComplete: Boolean,
)
