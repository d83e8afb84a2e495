package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.ComponentPool
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import org.json.JSONObject

/**
 * Manages the creation and deletion of Spatial SDK Entities mapped to GLXF assets, with
 * specialized support for components that reference entity IDs.
 *
 * The GLXFEntityManager handles the low-level logic of instantiating Spatial SDK Entities from GLXF
 * nodes, applying transformations, and maintaining references between related entities within a
 * GLXF scene.
 *
 * @property context The Android [Context] used for accessing assets and resources.
 * @property glxfInfoMap A map linking scene keys to their respective [GLXFInfo] data.
 * @property rootEntityToGLXFInfoMap A map linking root [Entity]s to their [GLXFInfo].
 * @property uriToGLXFInfosMap A map linking [Uri] to a list of associated [GLXFInfo] instances.
 * @property createGLXFInfoCall A strategy for how to instantiate and populate a [GLXFInfo] for a
 *   newly created GLXF scene.
 */
class GLXFEntityManager(
    private val context: Context,
    private val glxfInfoMap: MutableMap<String, GLXFInfo>,
    private val rootEntityToGLXFInfoMap: MutableMap<Entity, GLXFInfo>,
    private val uriToGLXFInfosMap: MutableMap<Uri, MutableList<GLXFInfo>>,
    private val createGLXFInfoCall:
        suspend (Uri, Entity, String?, (JSONObject?) -> Entity) -> GLXFInfo,
) {

  /**
   * A pending reference from a component attribute to another entity, identified by its GLXF ID.
   *
   * The referenced entity may not have been instantiated yet when the component is created, so
   * these references are stored and resolved later.
   */
  data class EntityAttributeReference(
      val component: ComponentBase,
      val attributeID: String,
      val referencedEntityId: String,
  )

  /**
   * Creates a new Spatial SDK Entity for a single GLXF node and initializes it with components.
   *
   * If the GLXF node contains a reference to another GLXF asset (sub-scene), this also triggers the
   * instantiation of that sub-scene.
   *
   * @param nodeJson The [JSONObject] representing the GLXF node data.
   * @param parent The parent [Entity] for transform hierarchy (can be [Entity.nullEntity]).
   * @param assets The list of [GLXFAsset]s available to the nodes.
   * @param rootEntity The root [Entity] of the overall GLXF scene instance.
   * @param overrideCreateEntity Strategy for creating the [Entity].
   * @return The newly created and initialized [Entity].
   */
  suspend fun createEntityWithComponents(
      nodeJson: JSONObject,
      parent: Entity,
      assets: List<GLXFAsset>,
      rootEntity: Entity,
      overrideCreateEntity: (JSONObject?) -> Entity,
  ): Entity {
    val listOfComponents = createComponentListFromGLXFNodeJSON(nodeJson, assets, rootEntity)

    // If a parent is specified, apply a TransformParent component to create the Spatial SDK scene
    // hierarchy
    if (parent != Entity.nullEntity()) {
      listOfComponents.add(TransformParent(parent))
    }

    /**
     * optJSONObject returns null when the node has no "extras" object, so overrideCreateEntity
     * must accept null.
     */
    val entity = overrideCreateEntity(nodeJson.optJSONObject("extras"))
    entity.setComponents(listOfComponents)

    // Track entity attribute references for cross-entity linking during the initial pass
    if (entityAttributeReferenceList.isNotEmpty()) {
      // All references pending here are assigned to this entity. They are copied because the
      // shared list is cleared on the next line and reused for the next node.
      entityToEntityAttributeRefListMap[entity] = entityAttributeReferenceList.toList()
      entityAttributeReferenceList.clear()
    }

    // Check if this node hosts a sub-scene (another GLXF file attached to it)
    val componentManager: ComponentManager = EntityContext.getComponentManager()!!
    /**
     * A GLXF component on the node marks a sub-scene. The sub-scene is built only after the host
     * entity exists, and that entity becomes its root. getInt throws if the node has no "asset".
     */
    if (entity.dataModel.hasKey(entity.id, componentManager.typeID(GLXF::class))) {
      val assetIndex = nodeJson.getInt("asset")
      val uri = assets[assetIndex].uri
      createGLXFInfoCall(uri, entity, null, overrideCreateEntity)
    }

    return entity
  }

  /**
   * Gathers all necessary Spatial SDK components for a GLXF node.
   *
   * @param nodeJson The [JSONObject] definition of the node.
   * @param assets The [List] of available assets.
   * @param rootEntity The root [Entity] of the scene.
   * @return A mutable list of [ComponentBase] instances to attach to the entity.
   */
  private fun createComponentListFromGLXFNodeJSON(
      nodeJson: JSONObject,
      assets: List<GLXFAsset>,
      rootEntity: Entity,
  ): MutableList<ComponentBase> {
    // GLXFRoot comes first on every node so getGLXFInfoForEntity can map any node back to its
    // scene.
    val components = mutableListOf<ComponentBase>(GLXFRoot(rootEntity))

    // Node name
    nodeJson.optString("name")?.let { components.add(Named(name = it)) }

    // Transforms
    components.addAll(GLXFManagerTransformUtils.createTransformComponents(nodeJson))

    // Asset mapping
    if (nodeJson.has("asset")) {
      val assetIndex = nodeJson.getInt("asset")
      // The index is checked against assets.size before assets is indexed below.
      GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, assets.size)
      components.add(GLXFManagerAssetUtils.getComponentFromGLXFAsset(assets[assetIndex]))
    }

    // Additional components defined on the node
    components.addAll(GLXFManagerComponentUtils.getComponentsFromGLXFNode(nodeJson, context))

    return components
  }

  /**
   * Tears down everything associated with a particular GLXF hierarchy/file.
   *
   * This clears internal mapping structures and then recursively calls [deleteGLXFEntity] to
   * destroy all entities in the scene.
   *
   * @param entity The root [Entity] of the scene to remove.
   * @param setOfDeletedChildren A collection to populate with all actually destroyed entities.
   */
  fun removeGLXFInfoFromEntity(entity: Entity, setOfDeletedChildren: MutableSet<Entity>) {
    // The entry is removed before iterating, so a later deleteGLXFEntity on this entity takes the
    // non-root branch instead of coming back here. An untracked entity returns with nothing
    // changed.
    val glxfInfo = rootEntityToGLXFInfoMap.remove(entity) ?: return

    // Deleting all entities tied to the GLXFInfo
    for (glxfNode in glxfInfo.nodes) {
      // A node that is itself a tracked sub-scene root reaches removeGLXFInfoFromEntity again, so
      // nested scenes are torn down first.
      deleteGLXFEntity(
          glxfNode.entity,
          glxfInfo,
          setOfDeletedChildren,
      )
    }

    glxfInfoMap.remove(glxfInfo.keyName)
    // getValue throws if the uri has no list, so every tracked GLXFInfo must be listed under its
    // uri. The uri key is dropped when its last info is gone.
    uriToGLXFInfosMap.getValue(glxfInfo.uri).remove(glxfInfo)
    if (uriToGLXFInfosMap.getValue(glxfInfo.uri).isEmpty()) {
      uriToGLXFInfosMap.remove(glxfInfo.uri)
    }
  }

  /**
   * Removes a specific GLXF entity from its scene structure and destroys the entity.
   *
   * If the entity is the 'root' of a GLXF file, this also cleans up the GLXF info trackers.
   *
   * @param entity The entity to delete.
   * @param glxfInfo Optional container info if already known.
   * @param setOfDeletedChildren Entities amassed for deletion.
   */
  fun deleteGLXFEntity(
      entity: Entity,
      glxfInfo: GLXFInfo? = null,
      setOfDeletedChildren: MutableSet<Entity> = mutableSetOf<Entity>(),
  ) {
    // 1. Resolve internal state cleanup
    if (rootEntityToGLXFInfoMap.containsKey(entity)) {
      removeGLXFInfoFromEntity(entity, setOfDeletedChildren)
    } else {
      // An entity not found in any tracked scene returns here and is never destroyed.
      val finalGLXFInfo = glxfInfo ?: getGLXFInfoForEntity(entity) ?: return
      // Removing the node before recursing makes a repeat call on the same entity return early, so
      // nothing is destroyed twice.
      val glxfNode = finalGLXFInfo.nodeMap?.remove(entity) ?: return
      val children = (glxfNode as? GLXFInternalNode)?.children ?: emptyList()
      for (child in children) {
        deleteGLXFEntity(
            child.entity,
            finalGLXFInfo,
            setOfDeletedChildren,
        )
      }
    }
    // 2. Physical destruction of the Entity object
    entity.destroy()
    // GLXFEntityDeletionSystem uses this set to delete children still alive.
    setOfDeletedChildren.add(entity)
  }

  /**
   * Internal helper to locate the [GLXFInfo] that an entity belongs to by checking its
   * [GLXFRoot] component.
   *
   * @param entity The [Entity] to check.
   * @return The associated [GLXFInfo] or null if no tracked GLXF hierarchy was found.
   */
  private fun getGLXFInfoForEntity(entity: Entity): GLXFInfo? {
    val componentManager: ComponentManager = EntityContext.getComponentManager()!!
    val componentType = componentManager.typeID(GLXFRoot::class)
    // GLXFRoot is read into a pooled instance; it is recycled only when the read yields a
    // GLXFRoot.
    val componentPool: ComponentPool<GLXFRoot> = entity.dataModel.getOrCreatePool(GLXFRoot::class)
    val component: ComponentBase? =
        entity.tryReadIntoComponent(componentPool.borrow(entity.id), componentType)
    if (component is GLXFRoot) {
      val rootEntity = component.rootEntity
      // This is null once the scene's root has been removed from rootEntityToGLXFInfoMap.
      val glxfInfo = rootEntityToGLXFInfoMap[rootEntity]
      component.recycle()
      return glxfInfo
    }
    return null
  }

  /**
   * Resolves pending entity-to-entity attribute references.
   *
   * This must be called after the mapping between GLXF IDs and created Spatial SDK Entities is
   * fully populated.
   *
   * @param entityIdToEntityMap The map of assigned [Entity]'s mapped by their GLXF ID.
   */
  fun setupEntityAttributeReferences(entityIdToEntityMap: MutableMap<String, Entity>) {
    // A reference whose GLXF ID is missing from entityIdToEntityMap is skipped, and its attribute
    // stays unset.
    for ((originalEntity, entityAttributeReferences) in
        entityToEntityAttributeRefListMap.entries) {
      for (entityAttributeReference in entityAttributeReferences) {
        entityIdToEntityMap[entityAttributeReference.referencedEntityId]?.let { referencedEntity ->
          entityAttributeReference.component.setComponentDataValue(
              entityAttributeReference.attributeID,
              referencedEntity,
          )
          // The updated component is written back after each resolved reference so the entity
          // holds the new value.
          originalEntity.setComponent(entityAttributeReference.component)
        }
      }
    }
    // Both stores are cleared so each reference resolves at most once and the next load starts
    // empty.
    entityAttributeReferenceList.clear()
    entityToEntityAttributeRefListMap.clear()
  }

  /**
   * The companion list is shared by every GLXFEntityManager instance.
   */
  companion object {
    // Temporary storage for cross-entity references discovered during node-by-node parsing
    val entityAttributeReferenceList = mutableListOf<EntityAttributeReference>()
  }

  // Maps Entity-to-Entity references for secondary resolution pass
  private val entityToEntityAttributeRefListMap = mutableMapOf<Entity, List<EntityAttributeReference>>()
}
