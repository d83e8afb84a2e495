/*
 * Copies each Visible component's flag onto its entity's scene object whenever Visible, Mesh or
 * Panel changes, and declares a dependency on MeshCreationSystem.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

class VisibleSystem : SystemBase() {
  override fun getDependencies(): SystemDependencies? =
      SystemDependencies(mutableSetOf(SystemDependencyConfig(MeshCreationSystem::class)))

  override fun execute() {
    Query.where { has(Visible.id).and(changed(Visible.id, Mesh.id, Panel.id)) }
        .eval()
        .forEach { entity ->
          val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
          val sceneObject = sceneObjectSystem.getSceneObject(entity)
          // The scene object arrives as a future, and entities without one are skipped; the
          // component is read only when the future completes, so its value at that moment is
          // applied.
          sceneObject?.thenAccept { systemObject ->
            val component = entity.getComponent<Visible>()
            systemObject.setIsVisible(component.isVisible)
          }
        }
  }
}
