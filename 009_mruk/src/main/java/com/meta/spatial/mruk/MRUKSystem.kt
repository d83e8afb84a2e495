package com.meta.spatial.mruk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase

/**
 * A system that ticks the MR scene and the native MRUK context every frame.
 *
 * When an entity is deleted, its cached scene material is dropped.
 */
public class MRUKSystem : SystemBase() {

  override fun execute() {
    val scene = getScene()
    // Each frame ticks the MR scene first, then the native context for this scene's handle.
    scene.tickMRScene()
    MRUKNative.tickGlobalContext(scene.handle)
  }

  override fun delete(entity: Entity) {
    AnchorProceduralMesh.getEntityToSceneMaterial().remove(entity)
  }
}
