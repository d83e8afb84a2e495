/*
 * Enumerates the outcomes an MRUKEnvironmentRaycastHit reports, with SUCCESS the only explicit
 * success.
 */
package com.meta.spatial.mruk

enum class MRUKEnvironmentRaycastHitResult {
  SUCCESS,
  NOT_READY,
  NO_HIT,
  HIT_POINT_OUTSIDE_OF_FOV,
  HIT_POINT_OCCLUDED,
  RAY_OCCLUDED,
}
