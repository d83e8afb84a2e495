package com.meta.spatial.isdk.handles

import com.meta.spatial.isdk.MathUtils

/** Animates property interpolation over time with configurable easing and delay. */
data class PanelHandleAnimation(
    /** Time when animation starts, in milliseconds. */
    val startTime: Long,
    /** Total animation duration in seconds. */
    val duration: Float,
    /** Starting value. */
    val fromValue: Float,
    /** Ending value. */
    val toValue: Float,
    /** Easing function to apply. */
    val easingType: PanelHandleEasingType,
    /** Delay before animation starts in seconds. */
    val delaySeconds: Float = 0f,
) {
  init {
    require(duration >= 0) { "duration must be non-negative, was $duration" }
    require(delaySeconds >= 0) { "delaySeconds must be non-negative, was $delaySeconds" }
  }

  /**
   * Evaluates the animation at the given time and returns the interpolated value.
   * @param currentTime Current time in milliseconds.
   * @return Animation result with current value and completion status.
   */
  @Suppress("detekt:ReturnCount")
  fun evaluate(currentTime: Long): PanelHandleAnimationResult {
    // startTime and currentTime are in milliseconds but duration and delay are in seconds. For
    // example, with a 0.5 s delay and a 2 s duration, 1500 ms after startTime gives elapsed 1.5,
    // adjusted 1.0 and progress 0.5.
    val elapsed = (currentTime - startTime) / 1000f

    // Animation hasn't started yet (still in delay period)
    if (elapsed < delaySeconds) {
      return PanelHandleAnimationResult(currentValue = fromValue, isComplete = false)
    }

    // Account for delay: actual animation time starts after delay period
    val adjustedElapsed = elapsed - delaySeconds
    // A zero-length animation is complete as soon as its delay has passed
    val progress = if (duration > 0f) adjustedElapsed / duration else 1f

    // This is reached only when the delay has just ended and duration is positive, so it still
    // reports incomplete.
    if (progress <= 0f) {
      return PanelHandleAnimationResult(currentValue = fromValue, isComplete = false)
    }
    // Overshoot returns exactly toValue. This is the only path that reports completion.
    if (progress >= 1f) {
      return PanelHandleAnimationResult(currentValue = toValue, isComplete = true)
    }

    val easedProgress =
        when (easingType) {
          PanelHandleEasingType.SMOOTH_OUT -> IsdkPanelHandleEasing.smoothOut(progress)
          PanelHandleEasingType.SMOOTH_IN -> IsdkPanelHandleEasing.smoothIn(progress)
          PanelHandleEasingType.EASE_IN_OUT_CUBIC ->
              IsdkPanelHandleEasing.easeInOutCubic(progress)
        }

    val interpolatedValue = MathUtils.lerp(fromValue, toValue, easedProgress)
    return PanelHandleAnimationResult(currentValue = interpolatedValue, isComplete = false)
  }
}
