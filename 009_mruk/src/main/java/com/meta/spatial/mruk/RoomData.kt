package com.meta.spatial.mruk

import com.meta.spatial.runtime.Anchor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Represents room data for a Mixed Reality Utility Kit (MRUK) room. */
@Serializable
data class RoomData(
    @SerialName("UUID") @Serializable(with = AnchorSerializer::class) val anchor: Anchor,
    @SerialName("RoomLayout") val roomLayout: RoomLayoutData,
    @SerialName("Anchors") val anchors: List<AnchorData>,
)
