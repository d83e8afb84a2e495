/*
 * Creates a native physics object whenever an entity's Physics shape differs from the last shape
 * seen for that entity. Shapes with an http or https scheme are first fetched as a glb asset, and
 * the object is created in the download callback. Any other shape is used directly as a local
 * path. Deleting the entity removes its native object and its cached shape.
 */
package com.meta.spatial.physics

import android.net.Uri
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.GetComponentException
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.NetworkedAssetLoader

class PhysicsCreationSystem(val physicsBridge: PhysicsBridge) : SystemBase() {
  /**
   * Holds the shape that last started a load for each entity. It is set before loading, so a
   * change that keeps the same shape triggers no reload.
   */
  private val currentShape_ = HashMap<Entity, String>()

  override fun execute() {
    Query.where { changed(Physics.id) }.eval().forEach { entity ->
      val component =
          try {
                  // Reads the component into an instance borrowed from the data model's pool for
                  // this entity id.
                  val pool = entity.dataModel.getOrCreatePool<Physics>(Physics::class)
                  val reusable = pool.borrow(entity.id)
                  entity.readIntoComponent(reusable)
                } catch (e: GetComponentException) {
                  val baseMessage =
                      "Failed to get component ${Physics::class.java.name} for entity $entity"
                  // If the exception names an attribute id, the attribute's name is looked up in
                  // the Physics companion metadata. The raw id is used if reflection fails or no
                  // name is found.
                  val detailedError =
                      e.attributeId?.let { id ->
                        val attributeName =
                            try {
                              val fieldCompanion =
                                  Physics::class.java.getDeclaredField("Companion").get(null)

                              fieldCompanion.let { companion ->
                                if (companion is ComponentCompanion) {
                                  val attrMetaMap = companion.attributeMetaData()
                                  val pair = attrMetaMap[id]
                                  pair?.second
                                } else null
                              }
                            } catch (e: Exception) {
                              null
                            }

                        val attrDesc = attributeName?.let { """Attribute: "$it"""" } ?: "Attribute ID: $id"
                        "Error retrieving attribute: [$attrDesc] from component: [${Physics::class.java.name}]"
                      }
                  val errorMessage = detailedError?.let { "$baseMessage. $it: ${e.message ?: "Unknown error"}" } ?: "$baseMessage: ${e.message ?: "Unknown error"}"
                  throw RuntimeException(
                      errorMessage,
                      e)
                } catch (e: Exception) {
                  throw RuntimeException(
                      "Failed to get component ${Physics::class.java} for entity $entity", e)
                }
                    as Physics
      val shape = component.shape
      // An entity with no entry yet counts as changed, so its first shape always starts a load.
      if (currentShape_[entity] != shape) {
        currentShape_[entity] = shape
        val shapeURL = Uri.parse(shape)
        when (shapeURL.scheme) {
          "http",
          "https" -> {
            // The callback may run frames later, so loadFile checks the shape again at that point.
            val future = NetworkedAssetLoader.requestAsset(shapeURL!!, "glb")
            future.thenAccept { filename -> loadFile(shape, filename!!, entity) }
          }
          else -> {
            loadFile(shape, shape, entity)
          }
        }
      }
    }
  }

  private fun loadFile(
      loadingFilename_: String,
      localfilename_: String?,
      entity_: Entity
  ) {
    if (localfilename_ == null) {
      TODO("handle malformed URL")
    }
    // Only create the physics object if the shape has not changed while loading
    val physicsData = entity_.tryGetComponent<Physics>()
    // Stops if the component is gone or its shape changed during the download, so a stale file
    // never becomes the entity's physics object.
    if (physicsData == null || physicsData.shape != loadingFilename_) {
      return
    }
    physicsBridge.createPhysicsObject(entity_, localfilename_)
  }

  override fun delete(entity: Entity) {
    physicsBridge.deletePhysics(entity)
    currentShape_.remove(entity)
  }
}
