/*
 * Reference spaces, each paired with its integer code in `space`.
 */
package com.meta.spatial.runtime

public enum class ReferenceSpace(val space: Int) {
  UNKNOWN(0),
  VIEW(1),
  LOCAL(2),
  STAGE(3),
  LOCAL_FLOOR(4),
  RAW(5),
}
