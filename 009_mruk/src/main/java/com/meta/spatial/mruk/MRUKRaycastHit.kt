/*
 * Pairs a raycast outcome with the hit point and surface normal.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.Vector3

data class MRUKRaycastHit(
    val result: MRUKRaycastHitResult,
    val point: Vector3,
    val normal: Vector3
)
