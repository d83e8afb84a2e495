package com.meta.spatial.mruk

/**
 * Lifecycle state of the raycaster, which can only be used while READY.
 */
enum class MRUKEnvironmentRaycasterStatus {
  /** Raycaster is created and can be used for raycasting */
  READY,

  /** Raycaster is no longer active */
  STOPPED,

  /** Raycaster is currently being created */
  CREATING,
}
