/*
 * Names two vertex layouts, with integer codes 0 and 1.
 */
package com.meta.spatial.runtime

public enum class VertexLayout(public val layout: Int) {
  COMPACT(0),
  TWO_UV(1)
}
