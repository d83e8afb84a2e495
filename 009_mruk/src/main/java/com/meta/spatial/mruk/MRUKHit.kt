/*
 * Holds one hit's distance, position and normal, plus the room and scene anchor UUIDs.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Vector3
import java.util.UUID

@DoNotStrip
data class MRUKHit(
    val hitDistance: Float,
    val hitPosition: Vector3,
    val hitNormal: Vector3,
    val roomAnchorUuid: UUID,
    val sceneAnchorUuid: UUID,
)
