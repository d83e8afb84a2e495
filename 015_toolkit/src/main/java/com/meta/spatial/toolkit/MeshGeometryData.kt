package com.meta.spatial.toolkit

/**
 * Raw mesh geometry data.
 *
 * @property positions Raw interleaved vertex position data as floats (x, y, z for each vertex).
 * @property normals Raw interleaved vertex normal data as floats (x, y, z for each vertex).
 * @property uvs Raw interleaved vertex UV data as floats (u, v for each vertex).
 * @property colors Raw vertex colors as uint32 values.
 * @property indices Raw triangle vertex indices.
 */
data class MeshGeometryData(
    val positions: FloatArray,
    val normals: FloatArray,
    val uvs: FloatArray,
    val colors: IntArray,
    val indices: IntArray
)
