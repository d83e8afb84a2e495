/*
 * Recolors meshes when an entity's MeshMaterialOverrides changes: for each index below size, it
 * gives the material numbered materials[i] the albedo color colors[i], once SceneObjectSystem
 * supplies the entity's scene object.
 */
package com.meta.spatial.toolkit

import android.graphics.Color
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

class MeshMaterialOverridesSystem : SystemBase() {
  override fun execute() {
    val changedMaterialOverrides = Query.where { changed(MeshMaterialOverrides.id) }
    for (entity in changedMaterialOverrides.eval()) {
      val sceneObject =
          systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity) ?: continue
      val overrides = entity.getComponent<MeshMaterialOverrides>()
      // With size 0 the range 0..-1 is empty, so nothing is applied.
      for (i in 0..overrides.size - 1) {
        sceneObject.thenAccept { so ->
          val mesh = so.mesh
          if (mesh == null) {
            return@thenAccept
          }
          // Both maps must hold every index below size.
          val material = mesh.getMaterial(overrides.materials[i]!!) ?: return@thenAccept
          material.setAlbedoColor(Color.valueOf(overrides.colors[i]!!))
        }
      }
    }
  }
}
