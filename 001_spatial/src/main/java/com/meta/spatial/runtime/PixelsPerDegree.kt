/*
 * Pixels-per-degree figure for each listed headset, read through `value`.
 */
package com.meta.spatial.runtime

public enum class PixelsPerDegree(val value: Float) {
  Quest3(25f),
  Quest3S(22.67f),
  Quest2(20f),
  QuestPro(22f),
}
