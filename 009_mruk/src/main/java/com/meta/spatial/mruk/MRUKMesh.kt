/*
 * Holds mesh arrays; data class equality compares these arrays by reference, not content.
 */
package com.meta.spatial.mruk

data class MRUKMesh(val positions: FloatArray, val normals: FloatArray, val indices: IntArray)
