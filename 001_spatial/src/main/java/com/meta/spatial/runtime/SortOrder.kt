/*
 * Names six sort orders, each paired with an integer from 0 to 5.
 */
package com.meta.spatial.runtime

public enum class SortOrder(public val order: Int) {
  OPAQUE(0),
  MASKED(1),
  TRANSLUCENT(2),
  POSTPROCESS(3),
  PREPROCESS(4),
  HOLE_PUNCH(5)
}
