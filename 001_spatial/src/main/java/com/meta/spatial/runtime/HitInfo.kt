/*
 * Holds one hit passed to input callbacks: the entity (nullable), scene object handle, node and
 * mesh ids, distance, point, normal and texture coordinate.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

@DoNotStrip
class HitInfo(
    val entity: Entity?,
    val sceneObjectHandle: Long,
    val nodeId: Int,
    val meshElementId: Int,
    val distance: Float,
    val point: Vector3,
    val normal: Vector3,
    val textureCoordinate: Vector2,
)
