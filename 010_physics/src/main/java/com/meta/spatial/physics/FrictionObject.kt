package com.meta.spatial.physics

/** Friction coefficients of a body, packed into [Physics.frictionInternal] as x, y and z. */
data class FrictionObject(
    val slidingFriction: Float,
    val rollingFriction: Float,
    val spinningFriction: Float,
)
