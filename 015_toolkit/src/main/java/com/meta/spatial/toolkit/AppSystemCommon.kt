/*
 * Default helpers for any class that exposes a systemManager: they look up MeshCreationSystem and
 * add or remove a mesh creator in its meshManager by base URL, and the single-argument overload
 * wraps a creator that ignores the Uri.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemManager
import com.meta.spatial.runtime.SceneMesh

interface AppSystemCommon {
  val systemManager: SystemManager
  fun registerMeshCreator(baseUrl: String, creator: (Entity, Uri) -> SceneMesh) {
    (systemManager.findSystem(MeshCreationSystem::class) as MeshCreationSystem)
        .meshManager
        .registerMeshCreator(baseUrl, creator)
  }

  fun registerMeshCreator(meshURL: String, creator: (Entity) -> SceneMesh) {
    registerMeshCreator(meshURL) { entity: Entity, _: Uri -> creator(entity) }
  }

  fun unregisterMeshCreator(baseUrl: String) {
    (systemManager.findSystem(MeshCreationSystem::class) as MeshCreationSystem)
        .meshManager
        .unregisterMeshCreator(baseUrl)
  }
}
