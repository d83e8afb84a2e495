package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.toolkit.GLXFAsset.Companion.nullGLXFAsset
import com.meta.spatial.toolkit.GLXFManagerAssetUtils.verifyAssetProperty
import com.meta.spatial.toolkit.GLXFManagerTransformUtils.createGLXFNodeTransform
import org.json.JSONArray
import org.json.JSONObject

/**
 * [GLXFNodeFactory] is responsible for creating and managing GLXF nodes, which form the hierarchical structure of a glXF object.
 * This class handles the inflation of JSON nodes into Entities.
 */
class GLXFNodeFactory(private val entityManager: GLXFEntityManager) {

  /**
   * [NodeParsingContext] encapsulates the necessary parameters required for parsing nodes.
   */
  data class NodeParsingContext(
      val jsonArray: JSONArray,
      val uri: Uri,
      val assets: List<GLXFAsset>,
      val rootEntity: Entity,
      val nodeMap: MutableMap<Entity, GLXFNode>,
      val nodesByName: MutableMap<String, GLXFNode>,
      val entityIdToEntityMap: MutableMap<String, Entity>,
      val overrideCreateEntity: ((JSONObject?) -> Entity),
  )

  suspend fun parseNodes(
      jsonArray: JSONArray,
      uri: Uri,
      assets: List<GLXFAsset>,
      rootEntity: Entity,
      nodeMap: MutableMap<Entity, GLXFNode>,
      nodesByName: MutableMap<String, GLXFNode>,
      entityIdToEntityMap: MutableMap<String, Entity>,
      overrideCreateEntity: ((JSONObject?) -> Entity)
  ): MutableList<GLXFNode> {
    val parsingContext =
        NodeParsingContext(
            jsonArray,
            uri,
            assets,
            rootEntity,
            nodeMap,
            nodesByName,
            entityIdToEntityMap,
            overrideCreateEntity)
    // Preemptively initialize the list to ensure the correct order of nodes.
    val nodeList: MutableList<GLXFNode?> = MutableList(jsonArray.length()) { null }

    // Process each node in the JSON array and inflate them into GLXFNode objects.
    for (i in 0 until jsonArray.length()) {
      // Every index is visited, even one already inflated as a child. This puts each node into
      // nodeMap and nodesByName exactly once per index.
      parseNode(
          i,
          nodeList,
          parsingContext,
      )
    }

    /**
     * This runs only after every node exists, so an attribute may refer to an entity_id declared
     * on a later node.
     */
    entityManager.setupEntityAttributeReferences(entityIdToEntityMap)

    return makeGLXFListNonNullable(nodeList)
  }

  /**
   * Parses a single node from the JSON array.
   *
   * @param nodeIndex The index of the node in the JSON array.
   * @param nodeList The list where the parsed GLXF node will be stored.
   */
  suspend fun parseNode(
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      parsingContext: NodeParsingContext,
  ) {
    // The root entity is always the parent here. A node already inflated as someone's child
    // returns from the cache, so its TransformParent is left as set.
    val glxfNode: GLXFNode =
        inflateNode(
            parsingContext.rootEntity,
            nodeIndex,
            nodeList,
            parsingContext,
        )

    // Add the node to nodeMap and nodesByName
    parsingContext.nodeMap[glxfNode.entity] = glxfNode

    val named = glxfNode.entity.tryGetComponent<Named>()
    // If two nodes share a name, nodesByName keeps the one parsed last. The Named component is
    // recycled only when it has a name.
    named?.name?.let {
      parsingContext.nodesByName[it] = glxfNode
      named.recycle()
    }
  }

  /**
   * Inflates a node and its children from the JSON array.
   *
   * @param parent The parent entity for the node.
   * @param nodeIndex The index of the node to inflate.
   * @param nodeList The list to store the inflated node.
   * @return The inflated GLXFNode.
   */
  private suspend fun inflateNode(
      parent: Entity,
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      parsingContext: NodeParsingContext
  ): GLXFNode {
    // Check if the node has already been inflated.
    nodeList[nodeIndex]?.let { glxfNode ->
      // If the node is not the root, set its parent.
      if (parent != parsingContext.rootEntity) {
        // A node first reached from its top-level slot gets the root as parent, so it receives no
        // TransformParent; when a later node lists it as a child, this attaches it to that node.
        // If several nodes list the same child, the last one processed becomes its parent.
        glxfNode.entity.setComponent(TransformParent(parent))
      }
      return glxfNode
    }

    val nodeJson = parsingContext.jsonArray.getJSONObject(nodeIndex)
    // Validation happens before the entity is created, so a node that has both matrix and TRS
    // properties never gets an entity.
    checkGLXFNodeIsValid(nodeJson)
    val createdEntity =
        entityManager.createEntityWithComponents(
            nodeJson,
            parent,
            parsingContext.assets,
            parsingContext.rootEntity,
            parsingContext.overrideCreateEntity
        )
    val metaSpatialProps = nodeJson.optJSONObject("extras")?.optJSONObject("meta_spatial")
    val entityId = metaSpatialProps?.optString("entity_id")
    // optString gives an empty string when the key is missing, so nodes without an entity_id are
    // skipped. A repeated entity_id maps to the last node created with it.
    if (!entityId.isNullOrEmpty()) {
      parsingContext.entityIdToEntityMap[entityId] = createdEntity
    }

    // Check if the node has children.
    return if (!nodeJson.has("children")) {
      inflateLeafNode(
          nodeJson,
          createdEntity,
          nodeIndex,
          nodeList,
          parsingContext.assets,
      )
    } else {
      inflateInternalNode(
          nodeJson,
          createdEntity,
          nodeIndex,
          nodeList,
          parsingContext,
      )
    }
  }

  /**
   * Creates a GLXF internal node object from the provided JSON array and populates the children
   * field by traversing to the children indices.
   *
   * @param nodeJson The JSON object representing the node.
   * @param createdEntity The entity created for the node.
   * @param nodeIndex The index of the node being processed.
   * @param nodeList The list to store the inflated node.
   * @return The inflated GLXF internal node object.
   */
  private suspend fun inflateInternalNode(
      nodeJson: JSONObject,
      createdEntity: Entity,
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      parsingContext: NodeParsingContext
  ): GLXFInternalNode {
    val assetIndex = if (nodeJson.has("asset")) nodeJson.getInt("asset") else null
    // The optional asset index is checked against assets.size before it is used for indexing. A
    // node without an asset gets nullGLXFAsset().
    verifyAssetProperty(assetIndex, parsingContext.assets.size)

    val glxfAsset = assetIndex?.let { parsingContext.assets[it] } ?: nullGLXFAsset()
    val glxfNodeTransform = createGLXFNodeTransform(nodeJson)
    val glxfInternalNode =
        GLXFInternalNode(
            createdEntity,
            glxfNodeTransform,
            nodeJson.optString("name", null),
            glxfAsset,
        )
    // The node is stored before its children are inflated, so a child index that points back to an
    // ancestor returns this cached node instead of recursing without end.
    nodeList[nodeIndex] = glxfInternalNode

    val childrenIndices: MutableSet<Int> = glxfInternalNode.childrenIndices
    val childListOfNodes =
        inflateChildren(
            nodeJson,
            createdEntity,
            nodeList,
            childrenIndices,
            parsingContext,
        )

    glxfInternalNode.children = childListOfNodes
    return glxfInternalNode
  }

  /**
   * Inflates the children of a node from the JSON array.
   *
   * @param nodeJson The JSON object representing the node.
   * @param createdEntity The entity created for the node.
   * @param nodeList The list to store the inflated child nodes.
   * @param childrenIndices The set to store the indices of the child nodes.
   * @return The list of inflated child nodes.
   */
  private suspend fun inflateChildren(
      nodeJson: JSONObject,
      createdEntity: Entity,
      nodeList: MutableList<GLXFNode?>,
      childrenIndices: MutableSet<Int>,
      parsingContext: NodeParsingContext
  ): MutableList<GLXFNode> {
    val childListOfNodes = mutableListOf<GLXFNode>()
    val childrenJsonArray = nodeJson.getJSONArray("children")

    for (j in 0 until childrenJsonArray.length()) {
      val childIndex = childrenJsonArray.getInt(j)
      // Children are inflated depth-first with this node's entity as parent. Any internal node
      // reached this way is marked as non-root.
      val childNode =
          inflateNode(
              createdEntity,
              childIndex,
              nodeList,
              parsingContext,
          )
      (childNode as? GLXFInternalNode)?.let { it.root = false }
      childListOfNodes.add(childNode)
      // Because this is a set, a repeated child index is recorded once, while childListOfNodes
      // keeps the duplicate and the JSON order.
      childrenIndices.add(childIndex)
    }
    return childListOfNodes
  }

  /**
   * Creates a GLXF leaf node object from the provided JSON array.
   *
   * @param nodeJson The JSON object representing the node.
   * @param createdEntity The entity created for the node.
   * @param nodeIndex The index of the node being processed.
   * @param nodeList The list to store the inflated node.
   * @return The inflated GLXF leaf node object.
   */
  private fun inflateLeafNode(
      nodeJson: JSONObject,
      createdEntity: Entity,
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      assets: List<GLXFAsset>,
  ): GLXFNode {
    val assetIndex = if (nodeJson.has("asset")) nodeJson.getInt("asset") else null
    verifyAssetProperty(assetIndex, assets.size)
    val glxfAsset = assetIndex?.let { assets[it] } ?: nullGLXFAsset()
    val glxfNodeTransform = createGLXFNodeTransform(nodeJson)
    val glxfNode =
        GLXFLeafNode(
            createdEntity,
            glxfNodeTransform,
            nodeJson.optString("name", null),
            glxfAsset)
    nodeList[nodeIndex] = glxfNode
    return glxfNode
  }

  /**
   * Ensures that the provided list of GLXF nodes contains only non-null elements.
   *
   * @param nodeList The list of GLXF nodes, which may contain null elements.
   * @return A list of non-null GLXF nodes.
   * @throws IllegalStateException if the size of the filtered list does not match the size of the
   *   original list.
   *
   * This function takes a list of GLXF nodes and filters out any null elements.
   */
  fun <T : GLXFNode> makeGLXFListNonNullable(nodeList: List<T?>): MutableList<T> {
    val nonNullableList = nodeList.filterNotNull()
    // This throws IllegalStateException if any slot was left unfilled, rather than silently
    // shortening the list and shifting indices.
    check(nonNullableList.size == nodeList.size) {
      "Inflation failed, node list size: ${nodeList.size} does not match ${nonNullableList.size}"
    }
    return nonNullableList.toMutableList()
  }

  /**
   * Checks if the provided JSON object is valid according to the specification.
   *
   * @param nodeJson The JSON object representing the node to be validated.
   * @throws IllegalArgumentException if a node has both "matrix" and any of "translation," "rotation," or "scale" properties.
   */
  fun checkGLXFNodeIsValid(nodeJson: JSONObject) {
    // Ensure that if a node has "matrix", it doesn't have "translation," "rotation," or "scale."
    if (nodeJson.has("matrix") &&
        (nodeJson.has("translation") || nodeJson.has("rotation") || nodeJson.has("scale"))) {
      // The glTF node rule: a transform is given either as one matrix or as
      // translation/rotation/scale, never both.
      throw IllegalArgumentException(
          "A \"matrix\" property value cannot be defined with any other transformation properties (translation, rotation, or scale)")
    }
  }
}
