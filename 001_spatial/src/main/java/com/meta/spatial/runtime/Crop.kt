package com.meta.spatial.runtime

import com.meta.spatial.core.Vector2

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Sub-rectangle of a [Panel]'s texture to display, in normalized UV coordinates. Values are in `0
 * .. 1` and may range from 0 (left / top) to 1 (right / bottom). Defaults to the whole texture.
 *
 * Coordinates must satisfy `0 <= left <= right <= 1` and `0 <= top <= bottom <= 1`; otherwise
 * construction throws [IllegalArgumentException].
 */
public class Crop(
    public val left: Float = 0f,
    public val top: Float = 0f,
    public val right: Float = 1f,
    public val bottom: Float = 1f,
) {
  /**
   * Equal bounds are allowed and give zero width or height. NaN fails the range check and throws.
   */
  init {
    require(left in 0f..1f && right in 0f..1f && left <= right) {
      "Crop left/right must satisfy 0 <= left <= right <= 1, got left=$left right=$right"
    }
    require(top in 0f..1f && bottom in 0f..1f && top <= bottom) {
      "Crop top/bottom must satisfy 0 <= top <= bottom <= 1, got top=$top bottom=$bottom"
    }
  }

  internal val width: Float
    get() = right - left

  internal val height: Float
    get() = bottom - top

  internal fun minUV(): Vector2 = Vector2(left, top)

  internal fun maxUV(): Vector2 = Vector2(right, bottom)

  public companion object {
    /** Whole-texture crop (no sub-rect). */
    @JvmField public val NONE: Crop = Crop()

    /**
     * Builds a center-crop [Crop] for a panel mesh with width/height ratio [ratio] displaying
     * content composed at [contentAspect]. Returns [NONE] when either value is not positive;
     * otherwise a single-axis trim.
     */
    @JvmStatic public fun aspect(ratio: Float, contentAspect: Float = 1f): Crop {
      if (ratio <= 0f || contentAspect <= 0f) return NONE
      return if (ratio >= contentAspect) {
        // The panel is wider than the content, so top and bottom are trimmed. For ratio 2 and
        // content 1, inset = 0.25, giving the rows 0.25 to 0.75. The inset stays in [0, 0.5).
        val inset = (1f - contentAspect / ratio) / 2f
        Crop(0f, inset, 1f, 1f - inset)
      } else {
        // The panel is narrower than the content, so left and right are trimmed. For ratio 1 and
        // content 2, inset = 0.25.
        val inset = (1f - ratio / contentAspect) / 2f
        Crop(inset, 0f, 1f - inset, 1f)
      }
    }
  }
}
