package com.meta.spatial.mruk

/** Texture coordinate mode used for semantic surface materials */
enum class MRUKAnchorTexCoordMode {
  // Keep texture dimensions constant in real world units
  METRIC,

  /** Stretch texture over surface */
  STRETCH,
}
