package com.meta.spatial.mruk

import com.meta.spatial.core.Vector3
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Translation and rotation, each stored as a Vector3 with x, y, and z components.
 */
@Serializable
data class TransformData(
    @SerialName("Translation") @Serializable(with = Vector3Serializer::class) val translation: Vector3,
    @SerialName("Rotation") @Serializable(with = Vector3Serializer::class) val rotation: Vector3,
)
