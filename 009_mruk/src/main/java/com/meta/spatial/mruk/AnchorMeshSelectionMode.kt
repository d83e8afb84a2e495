package com.meta.spatial.mruk

/**
 * Decides which mesh is used when several candidates could fill one anchor.
 */
enum class AnchorMeshSelectionMode {
  /** Selects a random mesh if multiple are candidates. **/
  RANDOM,
  /** Picks the mesh that minimizes the size increase/decrease. **/
  CLOSEST_SIZE
}
