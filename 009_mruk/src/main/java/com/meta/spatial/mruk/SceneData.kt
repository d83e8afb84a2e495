/*
 * Holds a scene's coordinate system name and its rooms, serialized under capitalized field names.
 */
package com.meta.spatial.mruk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SceneData(
    @SerialName("CoordinateSystem") val coordinateSystem: String,
    @SerialName("Rooms") val rooms: List<RoomData>,
)
