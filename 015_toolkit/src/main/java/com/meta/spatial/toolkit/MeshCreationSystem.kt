package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

/**
 * Builds the scene object of every entity whose [Mesh] changed, through [meshManager], and
 * destroys it when the entity is deleted.
 */
class MeshCreationSystem(val meshManager: MeshManager) : SystemBase() {

  override fun execute() {
    for (entity in Query.where { changed(Mesh.id) }.eval()) {
      val mesh = entity.getComponent<Mesh>()
      // An empty URI (the default Mesh) names no mesh, so no scene object is made for it.
      if (mesh.mesh.toString().isEmpty()) {
        continue
      }
      meshManager.setMeshForEntity(
          entity,
          mesh.mesh,
          null,
          mesh.defaultShaderOverride,
          mesh.defaultSceneOverride,
          true,
      )
    }
  }

  override fun delete(entity: Entity) {
    meshManager.deleteMeshForEntity(entity)
  }
}
