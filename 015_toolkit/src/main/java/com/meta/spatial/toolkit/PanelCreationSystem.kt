/*
 * Builds a panel scene object for each entity whose Panel component changed. It calls the creator
 * registered under the Panel's registration id and completes that entity's scene-object future in
 * SceneObjectSystem with the result. An id with no registered creator throws. A finished panel
 * that already exists for the entity is destroyed before its replacement is created. panelEntities
 * records which entities got a panel, so delete, destroy and forEachPanel can reach their futures.
 */
package com.meta.spatial.toolkit

import android.util.Log

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.PanelSceneObject

import java.util.concurrent.CompletableFuture

/**
 * Create panels for entities whose [Panel] component changed, using the registered panel
 * creators.
 */
class PanelCreationSystem(
  val panelCreator: HashMap<Int, (Entity) -> PanelSceneObject?>
) : SystemBase() {

  companion object {
    private const val TAG = "PanelCreationSystem"
  }

  /**
   * Entities given a panel. Because this is a set, creating a panel again for the same entity adds
   * no duplicate.
   */
  private val panelEntities: MutableSet<Entity> = mutableSetOf<Entity>()

  override fun execute() {
    val newSceneObjectEntities = Query.where { changed(Panel.id) }.eval()
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>() as SceneObjectSystem
    for (entity in newSceneObjectEntities) {
      val panel = entity.getComponent<Panel>()
      val panelRegistrationId = panel.panelRegistrationId
      // An unknown id throws before any existing panel or future is touched.
      if (!panelCreator.containsKey(panelRegistrationId)) {
        throw RuntimeException(
            "No panel creator found for key \"${panelRegistrationId}\". Please make sure you have set up a PanelRegistration before creating using a Panel component with this key (probably in your onCreate()).")
      }
      val existingFuture = sceneObjectSystem.getSceneObject(entity)
      // Only a future that is already done is inspected, so getNow(null) returns its real value. A
      // pending future is not destroyed here.
      if (existingFuture?.isDone == true) {
        val existingPanel = existingFuture.getNow(null)
        if (existingPanel is PanelSceneObject) {
          Log.i(TAG, "Destroying the current panel for entity ${entity.id} before creating a new one")
          existingPanel.destroy()
        }
      }
      val sceneObjectFuture = sceneObjectSystem.replaceOrReuseSceneObjectFuture(entity)
      // The creator may return null. The future is then completed with null, and forEachPanel
      // callers get null from it.
      val sceneObject = panelCreator.getValue(panelRegistrationId)(entity)
      sceneObjectFuture.complete(sceneObject)
      panelEntities.add(entity)
    }
  }

  override fun delete(ent: Entity){
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>() as SceneObjectSystem
    // The future is fetched before removeSceneObject so its panel can still be destroyed.
    // cancel(false) does nothing to a completed future, and it ends a pending one with a
    // CancellationException.
    val sceneObjectFuture = sceneObjectSystem.getSceneObject(ent)
    sceneObjectSystem.removeSceneObject(ent)
    sceneObjectFuture?.getNow(null)?.destroy()
    sceneObjectFuture?.cancel(false)
    panelEntities.remove(ent)
  }

  override fun destroy() {
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>() as SceneObjectSystem

    // Each recorded entity gets the same cleanup as in delete, and then the set is emptied.
    for (ent in panelEntities) {
      val sceneObjectFuture = sceneObjectSystem.getSceneObject(ent)
      sceneObjectSystem.removeSceneObject(ent)
      sceneObjectFuture?.getNow(null)?.destroy()
      sceneObjectFuture?.cancel(false)
    }
    panelEntities.clear()
    super.destroy()
  }

  fun forEachPanel(action: (Entity, CompletableFuture<PanelSceneObject?>) -> Unit) {
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>() as SceneObjectSystem
    // This is the same set, not a copy. If action adds or removes panel entities while the loop
    // runs, iteration can throw ConcurrentModificationException.
    val panelEntities = panelEntities
    for (ent in panelEntities) {
      // Entities that have no future in SceneObjectSystem are skipped.
      val futureScene = sceneObjectSystem.getSceneObject(ent)
      // Only panel entities are walked, so their scene object futures hold PanelSceneObjects.
      @Suppress("UNCHECKED_CAST")
      futureScene?.let { action(ent, it as CompletableFuture<PanelSceneObject?>) }
    }
  }
}
