package com.meta.spatial.isdk.handles

/**
 * Pure function to evaluate a single animation.
 * Returns updated value and animation (null if complete).
 *
 * @param animation The animation to evaluate, or null if no animation
 * @param currentValue The current interpolated value
 * @param currentTime The current time
 * @return Pair of (new value, updated animation or null if complete)
 */
fun evaluateAnimation(
  animation: PanelHandleAnimation?,
  currentValue: Float,
  currentTime: Long,
): Pair<Float, PanelHandleAnimation?> {
  // With no animation, the value passes through unchanged and the result stays null.
  if (animation == null) return Pair(currentValue, null)

  val result = animation.evaluate(currentTime)
  // A running animation is returned as the same instance, so later calls keep evaluating it; once
  // complete it is dropped and its last value stands.
  val updatedAnim = if (result.isComplete) null else animation
  return Pair(result.currentValue, updatedAnim)
}
