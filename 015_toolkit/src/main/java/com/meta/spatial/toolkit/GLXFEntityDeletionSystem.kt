/*
 * Passes each deleted entity to the GLXF manager, deletes the children it reports through
 * DeleteEntitiesSystem, and records handled entities in a set that execute clears.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase

internal class GLXFEntityDeletionSystem(val glXFManager: GLXFManager) : SystemBase() {
  private val deletedSet = mutableSetOf<Entity>()

  override fun execute() {
    deletedSet.clear()
  }

  override fun delete(entity: Entity) {
    // Skips entities already handled since the last execute, so none is processed twice.
    if (deletedSet.contains(entity)) return
    deletedSet.add(entity)

    val deletedChildren = glXFManager.deleteGLXFEntityAndGetDeletedChildren(entity)
    for (child in deletedChildren) {
      if (!deletedSet.contains(child)) {
        val deleter = this.systemManager.findSystem<DeleteEntitiesSystem>()
        deleter.deleteEntity(child)
      }
    }
  }
}
