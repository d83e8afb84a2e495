package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.SceneObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/** Tracks the SceneObject futures of entities for scene object systems. */
class SceneObjectSystem : SystemBase() {

  /*
   * A concurrent map of scene objects, keyed by their entity. Must use ConcurrentHashMap to handle
   * concurrent access from multiple threads. All systems that can create scene objects must add their entity
   * to this map. This can be done via `addSceneObject(entity, futureSceneObject)`.
   */
  private val registeredSceneObjects: MutableMap<Entity, CompletableFuture<SceneObject>> =
      ConcurrentHashMap()

  /*
   * The component type ids whose entities get a scene object.
   */
  private val registeredComponentTypes: MutableSet<Int> = ConcurrentHashMap.newKeySet()

  override fun execute() {
    // nothing to do here
  }

  /**
   * Register a new component class to which this system interacts with to create a scene object.
   */
  fun registerComponentType(componentId: Int) {
    registeredComponentTypes.add(componentId)
  }

  /** Register a scene object with its future under a given entity. */
  fun addSceneObject(entity: Entity, sceneObjectFuture: CompletableFuture<SceneObject>) {
    // Overwrites any existing future; this does not complete the old one for callers still holding
    // it.
    registeredSceneObjects[entity] = sceneObjectFuture
  }

  /** Remove a scene object from the system. */
  fun removeSceneObject(entity: Entity) {
    registeredSceneObjects.remove(entity)
  }

  /**
   * Returns a CompletableFuture for the SceneObject corresponding to the given entity, or null if
   * none is registered and the entity has none of the registered component types.
   */
  fun getSceneObject(entity: Entity): CompletableFuture<SceneObject>? {
    // If the entity has a registered component type but no future yet, a placeholder future is
    // registered so callers can wait for the scene object.
    val sfuture = registeredSceneObjects[entity]
    // A registered future, whether completed or pending, is returned as is.
    if (sfuture != null) return sfuture

    // The first registered component type present on the entity is enough to create a placeholder.
    registeredComponentTypes.forEach {
      if (entity.dataModel.hasKey(entity.id, it)) {
        val future = CompletableFuture<SceneObject>()
        // putIfAbsent handles a race: if another thread registered a future after the lookup
        // above, that one is returned and this one is dropped.
        val existingFuture = registeredSceneObjects.putIfAbsent(entity, future)
        return existingFuture ?: future
      }
    }
    // Null when the entity has none of the registered component types, including before any type
    // is registered.
    return null
  }

  /**
   * Returns the entity's existing CompletableFuture if it has not completed yet; otherwise
   * registers a new one for the entity and returns it.
   */
  fun replaceOrReuseSceneObjectFuture(entity: Entity): CompletableFuture<SceneObject> {
    val existingFuture = registeredSceneObjects[entity]
    // A pending future is reused so callbacks already attached still get the object; a completed
    // one is replaced with a fresh future.
    return if (existingFuture != null && !existingFuture.isDone) {
      existingFuture
    } else {
      val future = CompletableFuture<SceneObject>()
      registeredSceneObjects[entity] = future
      future
    }
  }

  /**
   * Delete an entity and remove its associated scene object. It doesn't actually delete the
   * underlying entity, just removes it from the registered scene objects
   */
  override fun delete(entity: Entity) {
    // Only the map entry is dropped; the future is neither completed nor cancelled here.
    removeSceneObject(entity)
  }
}
