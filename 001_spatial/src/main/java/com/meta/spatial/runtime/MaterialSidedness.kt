package com.meta.spatial.runtime

/** Polygon sidedness of a material. */
enum class MaterialSidedness(val encoding: Int) {
  /**
   * Encodings equal declaration order; keep existing numbers unchanged when adding entries.
   */
  FRONT_SIDED(0),
  BACK_SIDED(1),
  DOUBLE_SIDED(2),
}
