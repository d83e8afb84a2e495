/*
 * Applies a changed GLXF file to an already loaded scene, either by tearing down the root entity
 * and rebuilding, or by reconciling the existing nodes in place. In the in-place path the node
 * list first grows to match the new JSON, then each JSON index is updated, and finally the node
 * list shrinks to match. Each update step checks whether a node has children and, if that changed,
 * turns a leaf into an internal node or the other way round. It then reconciles the node's asset,
 * transform and name. Recursion through child indices is bounded by a shared processed-index set,
 * so each index is updated at most once per reload.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages GLXF reloading operations. Handles reloading GLXF content from files, updating existing
 * nodes and their properties, and managing node relationships during reload operations.
 */
class GLXFReloadManager(
    private val fileLoader: GLXFFileLoader,
    private val entityManager: GLXFEntityManager,
    private val nodeFactory: GLXFNodeFactory,
    private val createGLXFInfoCall:
        suspend (
            sceneUri: Uri,
            rootEntity: Entity,
            sceneName: String?,
            overrideCreateEntity: (JSONObject?) -> Entity,
        ) -> GLXFInfo,
    private val createGLXFInfoWithContentsCall:
        suspend (
            glxfJsonObject: JSONObject,
            glxfUri: Uri,
            rootEntity: Entity,
            sceneName: String?,
            overrideCreateEntity: (JSONObject?) -> Entity,
        ) -> GLXFInfo,
) {

    /** Reloads the GLXF file and its game objects from the newly packaged file. */
    suspend fun reloadGLXFInfoFromFile(
        info: GLXFInfo,
        reloadType: GLXFReloadType,
        oldFileName: Uri,
        newFileName: Uri,
        meshManager: MeshManager,
    ) {
        // Both reload modes use this parsed JSON; it comes from the new file even though the asset
        // base and the recreated info keep the old URI.
        val json = fileLoader.loadGLXFContent(newFileName)
        when (reloadType) {
            GLXFReloadType.DELETE_AND_RECREATE_ENTITIES -> {
                // The callback is taken from the old info before teardown and moved to the new
                // info. It is called with the new info before it is stored there, so it does not
                // see its own assignment.
                val onLoaded = info.onLoaded
                entityManager.deleteGLXFEntity(info.rootEntity, null)
                // The recreated info is built from the already parsed JSON under oldFileName. Its
                // fresh root entity comes from overrideCreateEntity(null), and the old keyName is
                // reused as the scene name.
                val newInfo =
                    createGLXFInfoWithContentsCall(
                        json,
                        oldFileName,
                        info.overrideCreateEntity(null),
                        info.keyName,
                        info.overrideCreateEntity,
                    )
                onLoaded(newInfo)
                newInfo.onLoaded = onLoaded
            }
            GLXFReloadType.KEEP_EXISTING_ENTITIES -> {
                // A missing "assets" array becomes empty, so every node that still names an asset
                // will fail verifyAssetProperty against a size of 0.
                val assets = json.optJSONArray("assets") ?: JSONArray()
                val newNodes = json.getJSONArray("nodes") ?: JSONArray()
                // Asset URIs are resolved against oldFileName, while node parsing below is given
                // newFileName.
                val newAssets = GLXFManagerAssetUtils.parseAssets(assets, oldFileName)
                val changedAssets =
                    GLXFManagerAssetUtils.getChangedAssetsSet(info.assets, newAssets)
                // The context shares info's nodeMap, nodesByName and entityIdToEntityMap, so nodes
                // parsed for new indices register directly in the live lookup tables.
                val parsingContext =
                    GLXFNodeFactory.NodeParsingContext(
                        jsonArray = newNodes,
                        uri = newFileName,
                        assets = newAssets,
                        rootEntity = info.rootEntity,
                        nodeMap = info.nodeMap,
                        nodesByName = info.nodesByName,
                        entityIdToEntityMap = info.entityIdToEntityMap,
                        overrideCreateEntity = info.overrideCreateEntity,
                    )
                // Growing first is required because updateReloadedNodes reads info.nodes[index]
                // for every JSON index. Without it, a longer file would index past the end of the
                // list.
                if (newNodes.length() > info.nodes.size) {
                    info.nodes = parseExtraNodes(info.nodes, parsingContext)
                    // Attribute references are set up again only after the new entities exist in
                    // entityIdToEntityMap.
                    entityManager.setupEntityAttributeReferences(info.entityIdToEntityMap)
                }
                updateReloadedNodes(
                    info,
                    newNodes,
                    newAssets,
                    changedAssets,
                    meshManager,
                    parsingContext.overrideCreateEntity,
                )
                // Iterate through and remove nodes left over from old GLXF File but are not in
                // new JSON file
                if (newNodes.length() < info.nodes.size) {
                    // Trimming runs after the update pass, so surviving parents have already
                    // dropped or reparented the children at these tail indices.
                    removeExtraNodes(info, newNodes.length())
                }
                // The stored asset list is replaced last, so getChangedAssetsSet above compared
                // against the previous assets.
                info.assets = newAssets
            }
        }
    }

    private suspend fun parseExtraNodes(
        currentNodes: MutableList<GLXFNode>,
        parsingContext: GLXFNodeFactory.NodeParsingContext,
    ): MutableList<GLXFNode> {
        // Slots are sized to the new JSON node count. For example, 3 existing nodes and 5 JSON
        // nodes give slots 0–2 copied and slots 3–4 parsed. This assumes the current list is not
        // longer than the JSON.
        val nodeList = MutableList<GLXFNode?>(parsingContext.jsonArray.length()) { null }
        // copy current nodes
        for (i in 0..<currentNodes.size) {
            nodeList[i] = currentNodes[i]
        }
        for (i in currentNodes.size..<parsingContext.jsonArray.length()) {
            // parseNode receives the whole slot list, so the factory decides which slots it fills.
            // Any slot still null is handled by makeGLXFListNonNullable.
            nodeFactory.parseNode(i, nodeList, parsingContext)
        }
        return nodeFactory.makeGLXFListNonNullable<GLXFNode>(nodeList)
    }

    /** Updates the nodes of a GLXF file that have been reloaded. */
    private suspend fun updateReloadedNodes(
        info: GLXFInfo,
        newNodes: JSONArray,
        newAssets: MutableList<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        // A single set is shared across the whole pass. Child recursion may update an index before
        // the loop reaches it, and the set turns that later visit into a no-op.
        val processedNodes = mutableSetOf<Int>()
        for (index in 0..<newNodes.length()) {
            updateReloadedNode(
                info,
                newNodes,
                newAssets,
                changedAssets,
                meshManager,
                index,
                processedNodes,
                overrideCreateEntity,
            )
        }
    }

    /** Updates a node of a GLXF file that have been reloaded. */
    private suspend fun updateReloadedNode(
        info: GLXFInfo,
        newNodes: JSONArray,
        newAssets: MutableList<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        index: Int,
        processedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        // This guard also stops cycles in the children indices from recursing without end.
        if (index in processedNodes) {
            return
        }
        processedNodes.add(index)

        val newNode = newNodes.getJSONObject(index)
        // The node is validated before any entity is changed, so an invalid node fails before this
        // index is touched.
        nodeFactory.checkGLXFNodeIsValid(newNode)

        // The index is assumed to exist in info.nodes. The grow step in reloadGLXFInfoFromFile
        // ensures this for every JSON index.
        var node = info.nodes[index]

        // temporarily change leaf to internal node when node needs children added
        if (newNode.has("children")) {
            if (node !is GLXFInternalNode) {
                // The conversion writes the new internal node into info.nodes itself and adds
                // every listed child, so there is nothing to reconcile afterwards.
                node =
                    reloadLeafNodeAsInternalNode(
                        node as GLXFLeafNode,
                        info,
                        index,
                        newNodes,
                        newAssets,
                        changedAssets,
                        meshManager,
                        processedNodes,
                        overrideCreateEntity,
                    )
            } else {
                reloadInternalNodeContents(
                    node,
                    info,
                    index,
                    newNodes,
                    newAssets,
                    changedAssets,
                    meshManager,
                    processedNodes,
                    overrideCreateEntity,
                )
            }
        } else {
            // A node whose JSON no longer lists children gives up all of its old children. Each
            // child is updated and reparented before the node is rebuilt as a leaf on the same
            // entity.
            if (node is GLXFInternalNode) {
                removeChildrenNodes(
                    node,
                    node.childrenIndices,
                    info,
                    newNodes,
                    newAssets,
                    changedAssets,
                    meshManager,
                    processedNodes,
                    overrideCreateEntity,
                )
                node = GLXFLeafNode(node.entity, node.transform, node.name, node.asset)
            }
        }

        if (newNode.has("asset")) {
            // Within this branch "asset" is always present, so the index is never null here. The
            // null fallback below cannot be taken from this path.
            val newAssetIndex = if (newNode.has("asset")) newNode.getInt("asset") else null
            GLXFManagerAssetUtils.verifyAssetProperty(newAssetIndex, newAssets.size)
            val newAsset =
                if (newAssetIndex != null) {
                    newAssets[newAssetIndex]
                } else {
                    GLXFAsset.nullGLXFAsset()
                }
            reloadLeafNodeContents(node, newAsset, meshManager, info.uri, overrideCreateEntity)
        } else if (node.asset != GLXFAsset.nullGLXFAsset()) {
            entityManager.removeGLXFInfoFromEntity(node.entity, mutableSetOf())
            meshManager.deleteMeshForEntity(node.entity)
            node.asset = GLXFAsset.nullGLXFAsset()
        }

        // Transform, name and map updates apply to whichever node object survived the leaf and
        // internal conversions. Writing it back to nodeMap and nodes makes later lookups see the
        // converted object.
        GLXFManagerTransformUtils.reloadGLXFNodeTransformOnNode(node, newNode)
        reloadGLXFNodeName(node, newNode, info)
        info.nodeMap[node.entity] = node
        info.nodes[index] = node
    }

    /** Reloads the contents of a leaf node. */
    internal suspend fun reloadLeafNodeContents(
        node: GLXFNode,
        newAsset: GLXFAsset,
        meshManager: MeshManager,
        baseUri: Uri,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        val newAssetUriPath = newAsset.uri.path
        val oldAssetUriPath = node.asset.uri.path
        // Only the URI path is compared. An asset with the same path but changed file contents is
        // not reloaded; only the stored asset object is replaced.
        if (newAssetUriPath != oldAssetUriPath) {
            // remove prior asset contents
            if (oldAssetUriPath != null && GLXFManager.isSupportedGLXFExtension(oldAssetUriPath)) {
                entityManager.removeGLXFInfoFromEntity(node.entity, mutableSetOf())
            } else {
                meshManager.deleteMeshForEntity(node.entity)
                EntityContext.getSystemManager()
                    ?.let { systemManager ->
                        (systemManager.findSystem<PanelCreationSystem>() as PanelCreationSystem?)
                            ?.let { system -> system.delete(node.entity) }
                    }
            }
            //  add new asset contents
            if (newAssetUriPath != null && GLXFManager.isSupportedGLXFExtension(newAssetUriPath)) {
                // A nested GLXF asset is loaded with this node's entity as its root and no scene
                // name.
                createGLXFInfoCall(
                    newAsset.uri,
                    node.entity,
                    null,
                    overrideCreateEntity,
                )
            } else if (newAssetUriPath != null) {
                if (node.entity.hasComponent<Mesh>()) {
                    val mesh = node.entity.getComponent<Mesh>()
                    mesh.mesh =
                        Uri.parse(
                            "${if (baseUri.scheme != null) {
                                            baseUri.scheme +
                                                "://" +
                                                (if (baseUri.scheme == "apk") {
                                                    "/"
                                                } else {
                                                    ""
                                                })
                                        } else {
                                            ""
                                        }
                                }$newAssetUriPath"
                        )
                    // The existing Mesh component is changed and then set again so the entity
                    // stores the new URI.
                    node.entity.setComponent(mesh)
                } else {
                    node.entity.setComponent(
                        Mesh(
                            Uri.parse(
                                "${if (baseUri.scheme != null) {
                                                baseUri.scheme +
                                                    "://" +
                                                    (if (baseUri.scheme == "apk") {
                                                        "/"
                                                    } else {
                                                        ""
                                                    })
                                            } else {
                                                ""
                                            }
                                    }$newAssetUriPath"
                            )
                        )
                    )
                }
            }
        }
        // The asset is assigned even when the path did not change, so the node follows the newly
        // parsed asset list.
        node.asset = newAsset
    }

    /** Reloads an internal node as a leaf node. */
    private suspend fun reloadInternalNodeasLeafNode(
        node: GLXFInternalNode,
        info: GLXFInfo,
        index: Int,
        newNodes: JSONArray,
        newAssets: MutableList<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        processedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ): GLXFNode {
        val newNode = newNodes.getJSONObject(index)
        val newAssetIndex = if (newNode.has("asset")) newNode.getInt("asset") else null
        // The asset index is checked before any children are removed, so an out-of-range index
        // fails before the hierarchy changes.
        GLXFManagerAssetUtils.verifyAssetProperty(newAssetIndex, newAssets.size)
        val childrenToRemove = node.childrenIndices
        removeChildrenNodes(
            node,
            childrenToRemove,
            info,
            newNodes,
            newAssets,
            changedAssets,
            meshManager,
            processedNodes,
            overrideCreateEntity,
        )
        var newAsset = GLXFAsset.nullGLXFAsset()
        if (newAssetIndex != null) {
            newAsset = newAssets[newAssetIndex]
            val assetComponent = GLXFManagerAssetUtils.getComponentFromGLXFAsset(newAsset)
            // A GLXF-type component also triggers loading of the nested GLXF with this entity as
            // its root. The component is still set on the entity afterwards.
            if (assetComponent is GLXF) {
                createGLXFInfoCall(
                    newAsset.uri,
                    node.entity,
                    null,
                    overrideCreateEntity,
                )
            }
            node.entity.setComponent(assetComponent)
            // The component is recycled right after it is set on the entity.
            assetComponent.recycle()
        }
        // The leaf keeps the internal node's entity, transform and name. Its asset is the null
        // asset when the JSON names none.
        info.nodes[index] = GLXFLeafNode(node.entity, node.transform, node.name, newAsset)
        return info.nodes[index]
    }

    /** Reloads the contents of an internal node. */
    private suspend fun reloadInternalNodeContents(
        internalNode: GLXFInternalNode,
        info: GLXFInfo,
        index: Int,
        newNodes: JSONArray,
        newAssets: MutableList<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        processedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        val newNode = newNodes.getJSONObject(index)
        val children = newNode.getJSONArray("children")
        val oldChildren = internalNode.childrenIndices
        // All old children start out as candidates for removal, and each child still listed in the
        // JSON is taken out. For example, old {1,2} and new [2,3] add 3, keep 2, and remove 1.
        val childrenRemoved = oldChildren.toMutableSet()
        val newChildrenList = mutableListOf<GLXFNode>()
        for (i in 0..<children.length()) {
            val currentNewChild = children.getInt(i)
            // addNewChildNode also adds to childrenIndices, which is the same set as oldChildren.
            // A child index repeated in the JSON is therefore treated as kept on its second
            // occurrence.
            if (!oldChildren.contains(currentNewChild)) {
                addNewChildNode(
                    internalNode,
                    currentNewChild,
                    info,
                    newNodes,
                    newAssets,
                    changedAssets,
                    meshManager,
                    processedNodes,
                    overrideCreateEntity,
                )
            } else {
                childrenRemoved.remove(currentNewChild)
            }
            // The node is read after addNewChildNode, so a newly added child is taken after its
            // own update.
            newChildrenList.add(info.nodes[currentNewChild])
        }
        if (childrenRemoved.isNotEmpty()) {
            // Indices are dropped from the live set before the removed children are updated and
            // reparented to the root.
            oldChildren.removeAll(childrenRemoved)
            removeChildrenNodes(
                internalNode,
                childrenRemoved,
                info,
                newNodes,
                newAssets,
                changedAssets,
                meshManager,
                processedNodes,
                overrideCreateEntity,
            )
        }
        // The list is rebuilt in JSON order, replacing the order in which addNewChildNode appended
        // children.
        internalNode.children = newChildrenList
    }

    /** Reloads a leaf node as an internal node. */
    private suspend fun reloadLeafNodeAsInternalNode(
        leafNode: GLXFLeafNode,
        info: GLXFInfo,
        index: Int,
        newNodes: JSONArray,
        newAssets: MutableList<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        processedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ): GLXFNode {
        // The new internal node is stored at the index first, so recursive updates of its children
        // already see the parent as internal.
        info.nodes[index] =
            GLXFInternalNode(leafNode.entity, leafNode.transform, leafNode.name, leafNode.asset)
        val internalNode = info.nodes[index] as GLXFInternalNode

        val newNode = newNodes.getJSONObject(index)
        val children = newNode.getJSONArray("children")
        // A former leaf has no old children, so every listed index goes through addNewChildNode.
        for (i in 0..<children.length()) {
            val currentChild = children.getInt(i)
            addNewChildNode(
                internalNode,
                currentChild,
                info,
                newNodes,
                newAssets,
                changedAssets,
                meshManager,
                processedNodes,
                overrideCreateEntity,
            )
        }
        return internalNode
    }

    /** Reloads the name of a GLXF node component. */
    private suspend fun reloadGLXFNodeName(node: GLXFNode, newNode: JSONObject, info: GLXFInfo) {
        if (isGLXFNodeNameDifferent(node, newNode)) {
            // optString with a null fallback yields null when "name" is absent, and the entity is
            // then given a default Named component.
            val newName = newNode.optString("name", null)
            if (newName != null) {
                node.entity.setComponent(Named(newName))
                info.nodesByName[newName] = node
            } else {
                node.entity.setComponent(Named())
            }
            // The old name's entry is removed after the new one is added. The two names always
            // differ here, so the new entry is not removed.
            node.name?.let { info.nodesByName.remove(it) }
            node.name = newName
        }
    }

    /** Removes extra nodes from list. */
    private fun removeExtraNodes(info: GLXFInfo, newNodesLength: Int) {
        // Nodes are removed from the tail so that every remaining index, and the childrenIndices
        // that refer to it, stays valid. For example, 5 nodes and a new length of 3 remove index 4
        // and then index 3.
        var i = info.nodes.size - 1
        // Nothing is removed when the new length is greater than the last index, which means the
        // list is not longer than the JSON.
        if (newNodesLength > i) return
        while (true) {
            val node = info.nodes.removeAt(i)
            if (node is GLXFInternalNode) {
                // Children of a removed internal node are reparented to the scene root before the
                // node's entity is destroyed.
                for (child in node.children) {
                    val entity = child.entity
                    GLXFManagerTransformUtils.resetTransformParent(
                        entity,
                        node.entity,
                        info.rootEntity,
                    )
                }
                node.children.clear()
                node.childrenIndices.clear()
            }
            node.entity.destroy()
            info.nodeMap.remove(node.entity)
            node.name?.let { info.nodesByName.remove(it) }
            // The loop stops after removing the node at index newNodesLength, which leaves exactly
            // newNodesLength nodes.
            if (i == newNodesLength) break
            i--
        }
    }

    /** Adds a new child node to the GLXF node hierarchy and updates its attributes. */
    private suspend fun addNewChildNode(
        parentNode: GLXFInternalNode,
        currentChild: Int,
        info: GLXFInfo,
        newNodes: JSONArray,
        newAssets: MutableList<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        processedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        // The child is updated before it is attached. Any leaf or internal conversion therefore
        // happens first, and info.nodes[currentChild] below is the final object.
        updateReloadedNode(
            info,
            newNodes,
            newAssets,
            changedAssets,
            meshManager,
            currentChild,
            processedNodes,
            overrideCreateEntity,
        )
        // set scene or directory as parent entity
        info.nodes[currentChild].entity.setComponent(TransformParent(parentNode.entity))
        // update internal node parent's children
        parentNode.childrenIndices.add(currentChild)
        parentNode.children.add(info.nodes[currentChild])
    }

    /** Removes the children nodes of a GLXF node that are no longer referenced in the new data. */
    private suspend fun removeChildrenNodes(
        parentNode: GLXFNode,
        childrenToRemove: Set<Int>,
        info: GLXFInfo,
        newNodes: JSONArray,
        newAssets: MutableList<GLXFAsset>,
        changedAssets: Set<Int>,
        meshManager: MeshManager,
        processedNodes: MutableSet<Int>,
        overrideCreateEntity: (JSONObject?) -> Entity,
    ) {
        for (child in childrenToRemove) {
            // Only indices that still exist in the new JSON are updated and reparented here.
            // Children at indices past its end are left for removeExtraNodes, which reparents them
            // as their parent is deleted.
            if (child >= 0 && child < newNodes.length()) {
                updateReloadedNode(
                    info,
                    newNodes,
                    newAssets,
                    changedAssets,
                    meshManager,
                    child,
                    processedNodes,
                    overrideCreateEntity,
                )
                // The child is read again after its update, because a conversion may have replaced
                // the node object at that index.
                val entity = info.nodes[child].entity
                GLXFManagerTransformUtils.resetTransformParent(entity, parentNode.entity, info.rootEntity)
            }
        }
    }

    /** Checks if the name of the node is different from the name in the new JSON data. */
    private fun isGLXFNodeNameDifferent(node: GLXFNode, newNode: JSONObject): Boolean {
        // An absent "name" and a null node name compare as equal, so such a node is not renamed.
        return node.name != newNode.optString("name", null)
    }
}
