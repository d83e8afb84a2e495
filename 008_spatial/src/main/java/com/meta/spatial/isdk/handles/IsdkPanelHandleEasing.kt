package com.meta.spatial.isdk.handles

/**
 * Easing functions used by the panel handle animations.
 */
object IsdkPanelHandleEasing {
  /**
   * Input is clamped to [0,1]. Both halves give 0.5 at t = 0.5 (4·0.125 and 1 − 1/2), so the curve
   * is continuous.
   */
  fun easeInOutCubic(t: Float): Float =
      when {
        t <= 0f -> 0f
        t >= 1f -> 1f
        t < 0.5f -> 4f * t * t * t
        else -> 1f - (-2f * t + 2f).let { it * it * it } / 2f
      }

  /**
   * The coefficients sum to 1 (−0.525 + 0.975 + 0.55), so the cubic reaches exactly 1 at t = 1 and
   * meets the clamp without a jump.
   */
  fun smoothIn(t: Float): Float =
      when {
        t <= 0f -> 0f
        t >= 1f -> 1f
        else -> {
          // Smooth cubic: -0.525t^3 + 0.975t^2 + 0.55t
          val t2 = t * t
          val t3 = t2 * t
          -0.525f * t3 + 0.975f * t2 + 0.55f * t
        }
      }

  /**
   * The coefficients sum to 1 (0.375 − 0.225 + 0.85), so f(1) = 1 matches the clamp.
   */
  fun smoothOut(t: Float): Float =
      when {
        t <= 0f -> 0f
        t >= 1f -> 1f
        else -> {
          // Smooth cubic: 0.375t^3 - 0.225t^2 + 0.85t
          val t2 = t * t
          val t3 = t2 * t
          0.375f * t3 - 0.225f * t2 + 0.85f * t
        }
      }
}
