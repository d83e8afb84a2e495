package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SystemBase

/*
 * This system is an internal system that processes entities that have been
 * deleted, and unloads their resources.
 */
internal class DeleteEntitiesSystem : SystemBase() {
  override fun execute() {
    val dm = EntityContext.getDataModel() ?: return
    // This is a cursor over deleted entities. Advance it with next() and close it after the loop.
    dm.deleted().apply {
      while (!end()) {
        val entity = entity()
        deleteEntity(entity)
        next()
      }
      close()
    }
  }

  internal fun deleteEntity(entity: Entity) {
    val sceneObjectSystem: SceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()

    // Looked up before systemManager.delete(entity). getNow(null) gives null while the future is
    // pending, and then nothing is destroyed.
    val so = sceneObjectSystem.getSceneObject(entity)?.getNow(null)

    systemManager.delete(entity)

    if (so != null) {
      getScene().destroyObject(so)
    }
  }
}
