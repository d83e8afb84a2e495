/*
 * Six modes for wall texture coordinates along U, including seamless variants.
 */
package com.meta.spatial.mruk

public enum class MRUKWallTexCoordModeU {
  METRIC,
  METRIC_SEAMLESS,
  MAINTAIN_ASPECT_RATIO,
  MAINTAIN_ASPECT_RATIO_SEAMLESS,
  STRETCH,
  STRETCH_SECTION,
}
