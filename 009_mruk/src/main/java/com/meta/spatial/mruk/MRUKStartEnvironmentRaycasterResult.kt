package com.meta.spatial.mruk

/** Result codes for `startEnvironmentRaycaster`. */
enum class MRUKStartEnvironmentRaycasterResult {
  /** The environment raycaster successfully started. */
  SUCCESS,

  /** Environment raycaster failed to start. */
  ERROR,

  /** Environment raycasting not supported. */
  UNSUPPORTED,
}
