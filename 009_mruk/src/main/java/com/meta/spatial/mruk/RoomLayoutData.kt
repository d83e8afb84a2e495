package com.meta.spatial.mruk

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Room Layout data structure
@Serializable
data class RoomLayoutData(
    @SerialName("FloorUuid") @Serializable(with = UUIDSerializer::class) val floorUuid: UUID,
    @SerialName("CeilingUuid")
    @Serializable(with = UUIDSerializer::class)
    val ceilingUuid: UUID,
    @SerialName("WallsUuid")
    val wallsUuid: List<@Serializable(with = UUIDSerializer::class) UUID>,
)
