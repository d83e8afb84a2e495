/*
 * Attaches one InputListener to the scene objects of entities that have a Panel or an
 * IsdkGrabbable. setInputListener stores the listener and attaches it to every matching entity
 * that already exists. After that, execute reattaches it each frame to entities whose Panel or
 * IsdkGrabbable changed, and does nothing before a listener is set. A map of listener tokens lets
 * each reattach remove the old registration before adding the new one.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem

class IsdkInputListenerSystem : SystemBase() {
  private var inputListener: InputListener? = null
  private val entityToListenerToken = mutableMapOf<Entity, Long>()

  fun setInputListener(inputListener: InputListener) {
    this.inputListener = inputListener

    for (entity in
        Query.where { has(Panel.id).or(has(IsdkGrabbable.id)) }.eval().iterator()) {
      setInputListenerForEntity(entity, inputListener)
    }
  }

  override fun execute() {
    if (inputListener == null) {
      return
    }

    // Reattach the listener to entities whose Panel or IsdkGrabbable component changed.
    for (entity in Query.where { changed(Panel.id, IsdkGrabbable.id) }.eval().iterator()) {
      setInputListenerForEntity(entity, inputListener!!)
    }
  }

  /**
   * The scene object arrives asynchronously; when getSceneObject returns null, nothing is
   * attached.
   */
  private fun setInputListenerForEntity(entity: Entity, inputListener: InputListener) {
    this.systemManager
        .findSystem<SceneObjectSystem>()
        .getSceneObject(entity)
        ?.thenAccept { sceneObject ->
          entityToListenerToken.remove(entity)?.run { sceneObject.removeInputListener(this) }
          entityToListenerToken[entity] = sceneObject.addInputListener(inputListener)
        }
  }
}
