/*
 * Pairs an Entity with an MRUKPlaneUV value for internal use within this module.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.Entity

internal data class MRUKEntityWithPlaneUV(
    val entity: Entity,
    val planeUv: MRUKPlaneUV,
)
