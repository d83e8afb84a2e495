/*
 * Hides entities according to their CreatorVisibility state whenever that component, their Mesh or
 * their Visible component changes. For each matching entity, it fetches the scene object through
 * SceneObjectSystem and makes it invisible once the object is available. Remote entities are
 * hidden under CREATOR_ONLY_VISIBLE, and local ones under CREATOR_ONLY_INVISIBLE.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

internal class CreatorVisibilitySystem : SystemBase() {

  override fun execute() {
    Query.where {
          changed(CreatorVisibility.id, Mesh.id, Visible.id) and has(CreatorVisibility.id)
        }
      .eval()
      .forEach { entity ->
        val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
        val creatorVisibilty = entity.getComponent<CreatorVisibility>()
        when (creatorVisibilty.state) {
          CreatorVisibilityState.CREATOR_ONLY_VISIBLE -> {
            // Only non-local entities are touched here, and this branch never sets visibility to
            // true.
            if (!entity.isLocal()) {
              sceneObjectSystem.getSceneObject(entity)?.thenAccept { systemObject ->
                systemObject.setIsVisible(false)
              }
            }
          }
          CreatorVisibilityState.CREATOR_ONLY_INVISIBLE -> {
            if (entity.isLocal()) {
              sceneObjectSystem.getSceneObject(entity)?.thenAccept { systemObject ->
                systemObject.setIsVisible(false)
              }
            }
          }
        }
      }
  }

  override fun getDependencies(): SystemDependencies? =
      SystemDependencies(
          mutableSetOf(
              SystemDependencyConfig(VisibleSystem::class),
              SystemDependencyConfig(MeshCreationSystem::class),
          ),
      )
}
