package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

/**
 * System that applies Scale component changes to scene objects.
 *
 * ScaleSystem watches entities with a Scale component whose Scale, Mesh or Panel component
 * changed, and applies the scale to their SceneObject once it is available.
 *
 * Dependencies:
 * - MeshCreationSystem
 */
class ScaleSystem : SystemBase() {
  override fun execute() {
    // Mesh and Panel changes also trigger a re-apply. Entities with no scene object future are
    // skipped, and thenAccept defers the write until the SceneObject exists.
    Query.where { has(Scale.id).and(changed(Scale.id, Mesh.id, Panel.id)) }.eval().forEach { entity ->
      systemManager
          .findSystem<SceneObjectSystem>()
          .getSceneObject(entity)
          ?.thenAccept { systemObject ->
            systemObject.setScale(entity.getComponent<Scale>().scale)
          }
    }
  }

  override fun getDependencies(): SystemDependencies? =
      SystemDependencies(mustRunBefore = mutableSetOf(SystemDependencyConfig(MeshCreationSystem::class)))
}
