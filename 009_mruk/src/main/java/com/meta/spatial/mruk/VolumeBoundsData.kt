package com.meta.spatial.mruk

import com.meta.spatial.core.Vector3
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bounds of a volume.
 *
 * Min and Max are both Vector3s with x, y, and z components, and describe
 * respectively the coordinates of the smallest, and largest corner of the
 * bounding box.
 */
@Serializable
data class VolumeBoundsData(
    @SerialName("Min") @Serializable(with = Vector3Serializer::class) val min: Vector3,
    @SerialName("Max") @Serializable(with = Vector3Serializer::class) val max: Vector3,
)
