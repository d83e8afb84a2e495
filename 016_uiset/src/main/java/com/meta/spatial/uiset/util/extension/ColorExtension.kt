/*
 * Color helpers that scale opacity or flip the red, green and blue channels.
 */
package com.meta.spatial.uiset.util.extension

import androidx.compose.ui.graphics.Color

fun Color.withAlphaMultiplier(alpha: Float): Color {
  // Clamped so the result stays within 0 to 1: 0.8 × 1.5 gives 1, and a negative multiplier gives
  // 0.
  val newAlpha = (this.alpha * alpha).coerceIn(0f, 1f)
  return this.copy(alpha = newAlpha)
}

fun Color.inverted(
    alpha: Float? = null
): Color {
  // Each channel becomes one minus itself, so 0.2 becomes 0.8; alpha is kept unless one is passed.
  return Color(
    red = 1f - red,
    green = 1f - green,
    blue = 1f - blue,
    alpha = alpha ?: this.alpha
  )
}
