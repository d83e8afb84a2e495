package com.meta.spatial.core

/**
 * Priority group used to order callbacks: EARLY, then NORMAL, then LATE.
 */
enum class PriorityGroup {
  /**
   * Ordinals follow declaration order, so reordering the entries changes how they compare.
   */
  EARLY,
  NORMAL,
  LATE
}
