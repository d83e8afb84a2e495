/*
 * Three modes for wall texture coordinates along V, without seamless variants.
 */
package com.meta.spatial.mruk

public enum class MRUKWallTexCoordModeV {
  METRIC,
  MAINTAIN_ASPECT_RATIO,
  STRETCH,
}
