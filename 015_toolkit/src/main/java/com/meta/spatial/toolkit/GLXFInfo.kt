/*
 * Holds one loaded glXF: its assets, nodes, root entity and maps keyed by entity, node name and
 * entity-id string. Name lookups read nodesByName, and the resource-id overloads first resolve the
 * name through context. destroy and the nested lookups hand this instance to glxfManager.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.Entity
import org.json.JSONObject

class GLXFInfo(
    val glxfManager: GLXFManager,
    val version: String,
    val experience: Boolean,
    internal var assets: List<GLXFAsset>,
    var nodes: MutableList<GLXFNode>,
    val rootEntity: Entity,
    val uri: Uri,
    private val context: Context,
    internal val nodeMap: MutableMap<Entity, GLXFNode> = mutableMapOf(),
    internal val nodesByName: MutableMap<String, GLXFNode> = mutableMapOf(),
    val keyName: String? = null,
    internal val entityIdToEntityMap: MutableMap<String, Entity>,
    internal val overrideCreateEntity: (nodeJSON: JSONObject?) -> Entity,
) {
  /**
   * The default callback does nothing until it is replaced.
   */
  internal var onLoaded: (info: GLXFInfo) -> Unit = {}

  fun destroy() {
    glxfManager.deleteGLXF(this)
  }

  fun getNodeByName(name: String): GLXFNode {
    // getValue throws NoSuchElementException when no node has this name.
    return nodesByName.getValue(name)
  }

  fun tryGetNodeByName(name: String): GLXFNode? {
    return nodesByName.get(name)
  }

  fun getNodeByName(resId: Int): GLXFNode {
    return getNodeByName(context.getString(resId))
  }

  fun tryGetNodeByName(resId: Int): GLXFNode? {
    // Any failure returns null, whether the resource id is missing or no node has that name.
    return try {
      getNodeByName(context.getString(resId))
    } catch (e: Exception) {
      null
    }
  }

  fun getNestedGLXFInfo(childName: String): GLXFInfo? {
    return glxfManager.getNestedGLXFInfo(this, childName)
  }

  fun getNestedGLXFInfo(childNamePathList: List<String>): GLXFInfo? {
    return glxfManager.getNestedGLXFInfo(this, childNamePathList)
  }

  /** This method returns a mapping of the node names of a GLXFInfo to the corresponding entities */
  fun getNodeEntitiesWithNames(): Map<String, Entity> {
    // Builds a new map with the same names, each mapped to its node's entity.
    return nodesByName.mapValues { it.value.entity }
  }
}
