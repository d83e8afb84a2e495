package com.meta.spatial.isdk.handles

/**
 * Context for calculating animation actions during corner state transitions.
 * @property currentTime Current time in milliseconds.
 * @property currentAlpha Current alpha value.
 * @property currentThickness Current thickness value.
 */
data class ResizeCornerTransitionContext(
    val currentTime: Long,
    val currentAlpha: Float,
    val currentThickness: Float,
)
