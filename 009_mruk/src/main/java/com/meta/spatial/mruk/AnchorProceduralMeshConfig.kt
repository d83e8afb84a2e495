package com.meta.spatial.mruk

import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.toolkit.Material

/** Modifies the default MRUK procedural mesh behavior. */
class AnchorProceduralMeshConfig(
    /**
     * Material used for procedural meshes that have no explicit material of their own; null keeps
     * the default behavior.
     */
    internal val material: ProceduralMeshMaterial?,
    /** If true, includes a collision component with any procedural mesh entities. **/
    val physics: Boolean
) {
  /**
   * A null Material stays null, so the default procedural mesh behavior is kept; otherwise it is
   * wrapped as Mat.
   */
  constructor(material: Material?, physics: Boolean) : this(material?.let {
    ProceduralMeshMaterial.Mat(it)
  }, physics)

  /**
   * SceneMaterial is non-null here, so this path always supplies a material.
   */
  constructor(material: SceneMaterial, physics: Boolean) : this(
    ProceduralMeshMaterial.SceneMat(material), physics)
}
