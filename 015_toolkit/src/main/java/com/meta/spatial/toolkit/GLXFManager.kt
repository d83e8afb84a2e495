package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages GLTF extension (GLXF) files, including loading, entity creation, and reload handling.
 *
 * Provides APIs for inflating GLXF content from URIs, managing nested GLXF info,
 * and handling reload operations when files change on disk.
 */
class GLXFManager(val context: Context) {

  private val glxfInfoMap = mutableMapOf<String, GLXFInfo>()

  internal val rootEntityToGLXFInfoMap = mutableMapOf<Entity, GLXFInfo>()

  internal val uriToGLXFInfosMap = mutableMapOf<Uri, MutableList<GLXFInfo>>()
  private val reloadedGLXFUrisMap = mutableMapOf<Uri, Uri>()

  private var reloadType = GLXFReloadType.DELETE_AND_RECREATE_ENTITIES
  /**
   * The default ignores the node JSON and always creates a global entity.
   */
  private var defaultCreateEntity: (JSONObject?) -> Entity = { _ -> Entity.createGlobal() }

  private val fileLoader = GLXFFileLoader(context)
  /**
   * Declared after the maps it receives, because property initializers run in declaration order.
   * Moving it above them would pass uninitialized fields.
   */
  private val entityManager =
      GLXFEntityManager(
          context,
          glxfInfoMap,
          rootEntityToGLXFInfoMap,
          uriToGLXFInfosMap,
          ::createGLXFInfo,
      )
  internal val nodeFactory = GLXFNodeFactory(entityManager)
  /**
   * Must stay below fileLoader, entityManager and nodeFactory for the same initialization-order
   * reason.
   */
  private val reloadManager =
      GLXFReloadManager(
          fileLoader,
          entityManager,
          nodeFactory,
          ::createGLXFInfo,
          ::createGLXFInfoWithContents,
      )

  /**
   * Returns the [GLXFInfo] associated with the given key name.
   *
   * @param keyName The key name used when loading the GLXF.
   * @return The [GLXFInfo].
   * @throws NoSuchElementException if no GLXF is registered under [keyName].
   */
  fun getGLXFInfo(keyName: String): GLXFInfo = glxfInfoMap.getValue(keyName)

  /**
   * Returns the [GLXFInfo] associated with the given key name.
   *
   * @param keyName The key name used when loading the GLXF.
   * @return The [GLXFInfo], or null if not found.
   */
  fun tryGetGLXFInfo(keyName: String): GLXFInfo? = glxfInfoMap.get(keyName)

  /**
   * Inflates a GLXF file from the given URI into a new entity hierarchy.
   *
   * If [keyName] is provided and already exists, returns null to prevent duplicate loading. The
   * created entity is tagged with [GLXF] and [Transform] components.
   *
   * @param uri The URI of the GLXF file to load.
   * @param rootEntity The entity to attach the GLXF hierarchy to.
   * @param keyName Optional unique identifier for tracking this GLXF instance.
   * @param onLoaded Callback invoked when the GLXF has finished loading.
   * @return The created [GLXFInfo], or null if [keyName] was already registered.
   */
  suspend fun inflateGLXF(
      uri: Uri,
      rootEntity: Entity = this.defaultCreateEntity(null),
      keyName: String? = null,
      onLoaded: (info: GLXFInfo) -> Unit = {},
  ): GLXFInfo? =
      inflateGLXF(
          uri,
          overrideCreateEntity = defaultCreateEntity,
          rootEntity,
          keyName,
          onLoaded = onLoaded,
      )

  /**
   * Inflates a GLXF file from the given URI into a new entity hierarchy.
   *
   * If [keyName] is provided and already exists, returns null to prevent duplicate loading. The
   * created entity is tagged with [GLXF] and [Transform] components.
   *
   * @param uri The URI of the GLXF file to load.
   * @param overrideCreateEntity Custom entity creation callback receiving optional JSON config.
   * @param rootEntity The entity to attach the GLXF hierarchy to. Defaults to an entity created by
   *   [overrideCreateEntity].
   * @param keyName Optional unique identifier for tracking this GLXF instance.
   * @param onLoaded Callback invoked when the GLXF has finished loading.
   * @return The created [GLXFInfo], or null if [keyName] was already registered.
   */
  suspend fun inflateGLXF(
      uri: Uri,
      overrideCreateEntity: (JSONObject?) -> Entity = defaultCreateEntity,
      rootEntity: Entity = overrideCreateEntity(null),
      keyName: String? = null,
      onLoaded: (info: GLXFInfo) -> Unit = {},
  ): GLXFInfo? {
    // A duplicate keyName returns before any file is loaded.
    if (keyName != null && glxfInfoMap.containsKey(keyName)) {
      return null
    }
    val glxfInfo = createGLXFInfo(uri, rootEntity, keyName, overrideCreateEntity)
    // The key is registered only after createGLXFInfo returns, so a load that throws leaves no
    // entry.
    if (keyName != null) {
      glxfInfoMap.put(keyName, glxfInfo)
    }
    // The GLXF component is set after the hierarchy is built, so node creation in parseNodes runs
    // before the root carries it.
    glxfInfo.rootEntity.setComponent(GLXF(uri))
    onLoaded(glxfInfo)
    // Stored after the first call, so the info holds the same callback the caller already
    // received.
    glxfInfo.onLoaded = onLoaded
    return glxfInfo
  }

  /**
   * Inflates a GLXF composition from an APK asset into a new entity hierarchy.
   *
   * If [keyName] is provided and already exists, returns null to prevent duplicate loading.
   *
   * @param compositionName Name of the GLXF composition file (without extension).
   * @param assetFolderPath Path within the APK's asset folder containing the composition.
   * @param rootEntity The entity to attach the GLXF hierarchy to. Defaults to a global entity.
   * @param keyName Optional unique identifier for tracking this GLXF instance.
   * @param onLoaded Callback invoked when the GLXF has finished loading.
   * @return The created [GLXFInfo], or null if [keyName] was already registered.
   */
  suspend fun inflateComposition(
      compositionName: String,
      assetFolderPath: String = "scenes",
      rootEntity: Entity = Entity.createGlobal(),
      keyName: String? = null,
      onLoaded: (info: GLXFInfo) -> Unit = {},
  ): GLXFInfo? {
    val compositionUri = Uri.parse("apk:///$assetFolderPath/$compositionName.glxf")
    return inflateGLXF(compositionUri, rootEntity, keyName, onLoaded = onLoaded)
  }

  /**
   * Returns the [GLXFInfo] for a nested GLXF within a parent GLXF by node name.
   *
   * @param parentInfo The parent [GLXFInfo] to search within.
   * @param childName The name of the child node whose GLXF to retrieve.
   * @return The nested [GLXFInfo], or null if the child has no associated GLXF.
   */
  fun getNestedGLXFInfo(parentInfo: GLXFInfo, childName: String): GLXFInfo? =
      parentInfo.nodesByName[childName]?.let { rootEntityToGLXFInfoMap[it.entity] }

  /**
   * Returns the [GLXFInfo] for a deeply nested GLXF by traversing a path of child names.
   *
   * @param parentInfo The parent [GLXFInfo] to start the traversal from.
   * @param childNamePathList Ordered list of child node names to traverse.
   * @return The final nested [GLXFInfo], or null if any step in the path fails.
   */
  fun getNestedGLXFInfo(parentInfo: GLXFInfo, childNamePathList: List<String>): GLXFInfo? {
    var currentParentInfo: GLXFInfo = parentInfo
    for (childName in childNamePathList) {
      // An empty path list returns parentInfo itself. Any missing step returns null.
      currentParentInfo = getNestedGLXFInfo(currentParentInfo, childName) ?: return null
    }
    return currentParentInfo
  }

  /**
   * Checks if a GLXFInfo exists for the given URI, also checking the apk:/// equivalent of URIs
   * without a scheme.
   *
   * @param uri The URI to check.
   * @return True if a GLXFInfo is associated with this URI or its scheme-converted equivalent.
   */
  fun hasGLXFInfoForUri(uri: Uri): Boolean {
    return uriToGLXFInfosMap.containsKey(uri) ||
        (uri.scheme == null && uriToGLXFInfosMap.containsKey(unschemedUriToAPKUri(uri)))
  }

  private fun unschemedUriToAPKUri(uri: Uri): Uri {
    return Uri.parse("apk:///${uri.path}")
  }

  /**
   * Reloads all GLXF files that match the old file name, replacing them with the new file.
   *
   * Dispatches to the main thread. For each GLXF info registered to the old file name, performs a
   * reload according to the current [GLXFReloadType].
   *
   * @param oldFileName The previous file URI.
   * @param newFileName The new file URI to load.
   */
  suspend fun reloadGLXFsFromFile(oldFileName: Uri, newFileName: Uri, meshManager: MeshManager) {
    withContext(Dispatchers.Main) {
      val glxfInfos =
          if (uriToGLXFInfosMap.containsKey(oldFileName))
              uriToGLXFInfosMap.getValue(oldFileName)
          else uriToGLXFInfosMap.getValue(unschemedUriToAPKUri(oldFileName))
      // A copy: reloading removes the old info from this list (and may add the new one).
      glxfInfos.toList().forEach {
        reloadManager.reloadGLXFInfoFromFile(it, reloadType, oldFileName, newFileName, meshManager)
      }
    }
  }

  /**
   * Deletes a GLXF entity and all its descendants.
   *
   * @param glxfInfo The [GLXFInfo] representing the GLXF to delete.
   */
  fun deleteGLXF(glxfInfo: GLXFInfo) {
    entityManager.deleteGLXFEntity(glxfInfo.rootEntity, glxfInfo)
  }

  /**
   * Deletes a GLXF entity and all its descendants.
   *
   * @param entity The root entity of the GLXF hierarchy to delete.
   */
  fun deleteGLXF(entity: Entity) {
    entityManager.deleteGLXFEntity(entity, null)
  }

  /**
   * Deletes a GLXF entity hierarchy and returns the deleted entities other than [entity] itself.
   *
   * @param entity The root entity of the GLXF hierarchy to delete.
   * @return Set of child entities that were deleted.
   */
  fun deleteGLXFEntityAndGetDeletedChildren(entity: Entity): Set<Entity> {
    val retSet = mutableSetOf<Entity>()
    entityManager.deleteGLXFEntity(entity, null, retSet)
    // The root may be collected along with its descendants, so it is removed here to return only
    // the descendants.
    retSet.remove(entity)
    return retSet
  }

  /** Sets how GLXF content is reloaded when its file changes. */
  fun setReloadType(reloadType: GLXFReloadType) {
    this.reloadType = reloadType
  }

  /** Sets the default callback used to create entities for GLXF nodes. */
  fun setDefaultCreateEntity(overrideCreateEntity: (JSONObject?) -> Entity) {
    // Default arguments read this field at call time, so only later calls use the new callback.
    defaultCreateEntity = overrideCreateEntity
  }

  /**
   * Registers reloaded GLXF file URIs for hot-reload tracking.
   *
   * Resolves each URI against the base path and stores a mapping for subsequent reload operations.
   *
   * @param toReloadUris URIs that have been modified and need reloading.
   * @param basePath The base directory path for resolving relative URIs.
   */
  fun addReloadedGLXFUris(toReloadUris: Set<Uri>, basePath: File) {
    toReloadUris.forEach {
      // Throws if a uri has no path.
      val uriFilePath = File(it.path!!)
      // Files under basePath are keyed by their relative path. For example, basePath "/data/x" and
      // path "/data/x/scenes/Main.glxf" give the key "scenes/Main.glxf". Other files keep their
      // full uri as the key.
      val oldUri =
          if (uriFilePath.startsWith(basePath)) Uri.parse(uriFilePath.relativeTo(basePath).path)
          else it
      val newUri = Uri.parse("file://" + basePath.resolve(uriFilePath).path)
      reloadedGLXFUrisMap[oldUri] = newUri
    }
  }

  /** Creates a [GLXFInfo] by loading the GLXF file content and building the entity hierarchy. */
  internal suspend fun createGLXFInfo(
      uri: Uri,
      rootEntity: Entity,
      keyName: String? = null,
      overrideCreateEntity: (JSONObject?) -> Entity = defaultCreateEntity,
  ): GLXFInfo =
      withContext(Dispatchers.Main) {
        // handle reloaded spatial scenes from file
        var reloadedUri: Uri? = reloadedGLXFUrisMap[uri]
        if (reloadedUri == null)
            reloadedUri = reloadedGLXFUrisMap[Uri.parse(uri.path?.removePrefix("/") ?: "")] ?: uri
        val sceneContent = fileLoader.loadGLXFContent(reloadedUri)
        // Only the content comes from the reloaded location. The info is built and registered
        // under the original uri, so later lookups by that uri still find it.
        createGLXFInfoWithContents(sceneContent, uri, rootEntity, keyName, overrideCreateEntity)
      }

  /** Creates a [GLXFInfo] from pre-loaded GLXF JSON content. */
  internal suspend fun createGLXFInfoWithContents(
      sceneContent: JSONObject,
      uri: Uri,
      rootEntity: Entity = Entity.createGlobal(),
      keyName: String? = null,
      overrideCreateEntity: (JSONObject?) -> Entity = defaultCreateEntity,
  ): GLXFInfo =
      withContext(Dispatchers.Main) {
        // "asset" and its "version" are required and throw JSONException when absent. "assets" and
        // "nodes" fall back to empty arrays.
        val asset = sceneContent.getJSONObject("asset")
        val assets =
            GLXFManagerAssetUtils.parseAssets(
                sceneContent.optJSONArray("assets") ?: JSONArray(),
                uri,
            )
        val transformComponentID =
            EntityContext.getComponentManager()!!.typeID(Transform::class)
        // Adds a Transform only when none exists, so a pose already set on the root is kept.
        if (!rootEntity.dataModel.hasKey(rootEntity.id, transformComponentID)) {
          rootEntity.setComponent(Transform())
        }
        val nodesMap = mutableMapOf<Entity, GLXFNode>()
        val nodesByNameMap = mutableMapOf<String, GLXFNode>()
        val nodesArray = sceneContent.optJSONArray("nodes") ?: JSONArray()
        // UUID -> Entity map for all entities in this GLXF hierarchy
        // originating from the "node" collection
        val entityIdToEntityMap = mutableMapOf<String, Entity>()
        val version = asset.getString("version")
        val isExperienceCollection = asset.optBoolean("experience", /* fallback= */ false)
        val names =
            nodeFactory.parseNodes(
                nodesArray,
                uri,
                assets,
                rootEntity,
                nodesMap,
                nodesByNameMap,
                entityIdToEntityMap = entityIdToEntityMap,
                overrideCreateEntity,
            )
        val glxfInfo =
            GLXFInfo(
                glxfManager = this@GLXFManager,
                version = version,
                experience = isExperienceCollection,
                assets = assets,
                nodes = names,
                rootEntity = rootEntity,
                uri = uri,
                context = context,
                nodeMap = nodesMap,
                nodesByName = nodesByNameMap,
                keyName = keyName,
                entityIdToEntityMap = entityIdToEntityMap,
                overrideCreateEntity = overrideCreateEntity,
            )

        // Registered only after all nodes parse. One uri can map to several infos, one per
        // inflated instance.
        rootEntityToGLXFInfoMap[rootEntity] = glxfInfo
        val glxfInfosForUri = uriToGLXFInfosMap.getOrPut(uri) { mutableListOf<GLXFInfo>() }
        glxfInfosForUri.add(glxfInfo)
        return@withContext glxfInfo
      }

  companion object {
    /**
     * Checks whether the file extension is supported for GLXF loading.
     *
     * @param fileName Name or URI string of the file.
     * @return True if the extension is one of the supported GLXF-related formats.
     */
    fun isSupportedGLXFExtension(fileName: String): Boolean {
      // With no dot, the whole name is treated as the extension. The match is case-sensitive, so
      // "scene.glxf" passes and "scene.GLXF" does not.
      val extension = fileName.substringAfterLast('.')
      return SUPPORTED_GLXF_EXTENSIONS.contains(extension)
    }
  }
}
