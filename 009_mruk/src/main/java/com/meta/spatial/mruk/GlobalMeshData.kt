/*
 * Serializable pair of mesh arrays: float positions and integer indices.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip
import kotlinx.serialization.Serializable

@DoNotStrip @Serializable data class GlobalMeshData(val positions: FloatArray, val indices: IntArray) {}
