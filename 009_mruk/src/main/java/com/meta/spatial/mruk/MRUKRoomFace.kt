package com.meta.spatial.mruk

import java.util.UUID

/**
 * Represents a face of a room in the MR scene.
 *
 * @property uuid The unique identifier of the room face.
 * @property parentUuid The unique identifier of the parent room.
 * @property label The label of the room face.
 * @property indices The indices of the face vertices.
 */
data class MRUKRoomFace(
    val uuid: UUID,
    val parentUuid: UUID,
    val label: MRUKLabel,
    val indices: IntArray
)
