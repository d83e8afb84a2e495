package com.meta.spatial.mruk

/**
 * Represents a room mesh in the MR scene.
 *
 * @property positions The positions of the mesh vertices.
 * @property faces The faces of the mesh.
 */
data class MRUKRoomMesh(val positions: FloatArray, val faces: Array<MRUKRoomFace>)
