package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity

/**
 * Visual state for a resize corner handle.
 *
 * Tracks interaction state, hovering input sources, and current alpha/thickness values with
 * optional animations for smooth transitions.
 */
internal data class ResizeCornerVisualState(
    var interactionState: HandleInteractionState = HandleInteractionState.Unhovered,
    val hoveringInputSources: MutableSet<Entity> = mutableSetOf(),
    var currentAlpha: Float = 0f,
    var currentThickness: Float = 0.004f,
    var alphaAnimation: PanelHandleAnimation? = null,
    var thicknessAnimation: PanelHandleAnimation? = null,
) {
  /** Returns true if any animation is currently in progress. */
  fun isAnimating(): Boolean = alphaAnimation != null || thicknessAnimation != null

  /** Evaluates and updates the current alpha and thickness based on active animations. */
  fun evaluateAnimations(currentTime: Long) {
    // Alpha and thickness are evaluated separately, so one animation can finish while the other
    // keeps running.
    val (newAlpha, newAlphaAnim) =
        evaluateAnimation(alphaAnimation, currentAlpha, currentTime)
    currentAlpha = newAlpha.toFloat()
    // The returned animation is stored even when null; that is what lets isAnimating() turn false.
    alphaAnimation = newAlphaAnim

    val (newThickness, newThicknessAnim) =
        evaluateAnimation(thicknessAnimation, currentThickness, currentTime)
    currentThickness = newThickness.toFloat()
    thicknessAnimation = newThicknessAnim
  }
}
