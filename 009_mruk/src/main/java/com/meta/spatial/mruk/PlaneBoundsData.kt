/*
 * Holds a 2D bounding box as min and max corners, serialized as Min and Max.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.Vector2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each corner is encoded through Vector2Serializer.
 */
@Serializable
data class PlaneBoundsData(
    @SerialName("Min") @Serializable(with = Vector2Serializer::class) val min: Vector2,
    @SerialName("Max") @Serializable(with = Vector2Serializer::class) val max: Vector2,
)
