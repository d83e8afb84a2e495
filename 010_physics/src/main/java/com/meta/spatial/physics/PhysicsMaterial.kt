package com.meta.spatial.physics

/** Surface and mass properties applied together with [Physics.applyMaterial]. */
data class PhysicsMaterial(
    val restitution: Float,
    val density: Float,
    val friction: FrictionObject,
)
