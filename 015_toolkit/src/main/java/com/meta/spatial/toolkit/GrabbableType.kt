package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

/** GrabbableType for various grabbing implementations. */
@DoNotStrip public enum class GrabbableType {
  /**
   * XML "type" values resolve to these names, so renaming a constant breaks parsing.
   */
  FACE,
  PIVOT_Y,
}
