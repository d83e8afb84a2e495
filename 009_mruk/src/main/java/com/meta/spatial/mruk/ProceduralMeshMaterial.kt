package com.meta.spatial.mruk

import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.toolkit.Material

/**
 * Material to be applied to a procedurally generated triangle mesh.
 */
sealed class ProceduralMeshMaterial {
  /** Material properties given as a toolkit [Material]. */
  data class Mat(val material: Material) : ProceduralMeshMaterial()

  /** Allows the user to use a customized: [SceneMaterial] */
  data class SceneMat(val sceneMaterial: SceneMaterial) : ProceduralMeshMaterial()
}
