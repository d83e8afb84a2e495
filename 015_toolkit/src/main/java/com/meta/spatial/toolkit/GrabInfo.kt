package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector3

/**
 * Holds information about a entity that is currently being grabbed.
 *
 * @param grabbedEntity The entity that is being grabbed.
 * @param grabbedDistance The distance to the object when the grab started.
 * @param grabbedLocalOffset The relative offset between the hit point on the grabbed object and it's pivot.
 * @param grabbedFacing The orientation around Y of the (first) hand that grabbed the object.
 */
internal class GrabInfo(
    val grabbedEntity: Entity,
    val grabbedDistance: Float,
    val grabbedLocalOffset: Vector3,
    val grabbedFacing: Float
)
