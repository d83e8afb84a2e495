/*
 * Keeps an Entity's SceneObject sending interactivity events while its InteractivityInput is
 * enabled. Each execute pass visits only entities whose component changed. It attaches an input
 * listener when enabled is true and removes it when enabled is false. The listener turns hover
 * start, click and hover stop into fireInteractivityEvent calls. Its token is kept in
 * entityToListenerToken so that removeListener and delete can detach it later.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.SceneObject

/**
 * Hook an Entity's SceneObject up to the interactivity features
 *
 * A SystemBase that configures an Entity to emit select, hover and unhover interactivity events
 * while its InteractivityInput is enabled.
 */
class InteractivityInputSystem : SystemBase() {
  /**
   * An entry appears only after the scene object's callback has added the listener.
   */
  private val entityToListenerToken = mutableMapOf<Entity, Long>()
  override fun execute() {
    Query.where { changed(InteractivityInput.id) }.eval().forEach { entity ->
      val component = entity.tryGetComponent<InteractivityInput>() ?: return@forEach
      if (component.enabled) {
        attachListener(entity)
      } else {
        removeListener(entity)
      }
    }
  }

  private fun attachListener(entity: Entity) {
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
    val sceneObject = sceneObjectSystem.getSceneObject(entity) ?: return
    sceneObject.thenAccept { so ->
      entityToListenerToken.remove(entity)?.let { so.removeInputListener(it) }

      entityToListenerToken[entity] =
          so.addInputListener(
              object : InputListener {
                override fun onHoverStart(receiver: SceneObject, sourceOfInput: Entity) {
                  receiver.fireInteractivityEvent("__hover:0")
                }

                override fun onClick(
                    receiver: SceneObject,
                    hitInfo: HitInfo,
                    sourceOfInput: Entity,
                ) {
                  // A click on node 7 fires "__select:7".
                  receiver.fireInteractivityEvent("__select:" + hitInfo.nodeId)
                }

                override fun onHoverStop(receiver: SceneObject, sourceOfInput: Entity) {
                  receiver.fireInteractivityEvent("__unhover:0")
                }
              },
          )
    }
  }

  private fun removeListener(entity: Entity) {
    // Does nothing for an Entity that never got a token.
    entityToListenerToken.remove(entity)?.let { token ->
      val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
      val sceneObject = sceneObjectSystem.getSceneObject(entity) ?: return
      sceneObject.thenAccept { so -> so.removeInputListener(token) }
    }
  }

  /**
   * Detaches the listener so the map no longer holds the deleted Entity.
   */
  override fun delete(entity: Entity) {
    removeListener(entity)
  }
}
