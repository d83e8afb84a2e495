/*
 * Holds one environment raycast outcome: a result status together with a point and a normal
 * vector.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Vector3

@DoNotStrip
data class MRUKEnvironmentRaycastHit(
    val result: MRUKEnvironmentRaycastHitResult,
    val point: Vector3,
    val normal: Vector3,
)
