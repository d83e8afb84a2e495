package com.meta.spatial.runtime

/** Semantic type with its integer id. */
enum class SemanticType(val id: Int) {
  /**
   * Unknown is the only negative id, and None holds 0.
   */
  Unknown(-1),
  None(0),
  Select(1),
  Grab(2),
  Scroll(3),
}
