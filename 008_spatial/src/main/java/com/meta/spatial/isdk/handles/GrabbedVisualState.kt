package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector3

/**
 * Complete immutable state snapshot for panel handle grab visual behavior.
 *
 * This data class captures all state needed to render and animate grab handles:
 * - Interaction state (hover/grab)
 * - Highlight positions
 * - Visual properties (alpha, radius)
 * - Animation state
 *
 * All state transitions return a new instance.
 */
data class GrabbedVisualState(
    // Current interaction state
    val interactionState: HandleInteractionState = HandleInteractionState.Unhovered,
    val focusedInputSource: Entity? = null,

    // Highlight position and hover start time
    val highlightPos: Vector3? = null,
    val hoverStartTime: Long? = null,

    // Preserved relative highlight position
    val preservedRelativeHighlightPos: Vector3? = null,

    // Current visual values
    val currentAlpha: Float = IsdkPanelHandleConstants.ALPHA_HIDDEN,
    val currentOuterRadius: Float = IsdkPanelHandleConstants.OUTER_RADIUS_HOVER,

    // Animation state (null means no active animation)
    val alphaAnimation: PanelHandleAnimation? = null,
    val radiusAnimation: PanelHandleAnimation? = null,

    // Pending unhover state
    val pendingUnhover: PendingUnhoverState = PendingUnhoverState.None,
    val pendingGrabbedSummary: GrabbedInputSummary? = null,
) {
    /**
     * True if any animation is currently active.
     */
    fun isAnimating(): Boolean = alphaAnimation != null || radiusAnimation != null

    /**
     * Evaluates all active animations and returns updated state with current values.
     * Animations that complete are cleared.
     *
     * @param currentTime Current time
     * @return Updated state with new animation values and cleared animations
     */
    fun evaluateAnimations(currentTime: Long): GrabbedVisualState {
        // Evaluate alpha animation
        val (newAlpha, newAlphaAnim) = evaluateAnimation(alphaAnimation, currentAlpha, currentTime)

        // Evaluate radius animation
        val (newRadius, newRadiusAnim) = evaluateAnimation(radiusAnimation, currentOuterRadius, currentTime)

        // Both animations are sampled at the same currentTime, and all other fields carry over
        // unchanged. A finished animation comes back null and its final value is kept in
        // currentAlpha or currentOuterRadius, so isAnimating() turns false once both settle.
        return copy(
            currentAlpha = newAlpha,
            currentOuterRadius = newRadius,
            alphaAnimation = newAlphaAnim,
            radiusAnimation = newRadiusAnim,
        )
    }
}
