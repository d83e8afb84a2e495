package com.meta.spatial.mruk

/**
 * Represents the result of a raycast operation
 * performed by the Mixed Reality Utility Kit (MRUK).
 */
enum class MRUKRaycastHitResult {
  /** The raycast hit a valid object within range.  */
  SUCCESS,

  /** The raycast target was not within the field of view. */
  NOT_IN_FOV,

  /** The raycast target was not within the allowed distance. */
  NOT_IN_DISTANCE,

  /** The raycast did not hit any object or failed for an unknown reason. */
  FAILURE
}
