package com.meta.spatial.toolkit

import android.net.Uri
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Builds the scene object of each entity's [Mesh] and hands it to the [SceneObjectSystem].
 *
 * A mesh URI whose base (scheme and host, e.g. `mesh://box`) has a creator in [meshCreators] is
 * built by that creator; any other URI is loaded as a file with [SceneMesh.loadLocalFile]. Loaded
 * files are cached by URI string (the cache token) and shared by the entities using them.
 */
class MeshManager(
    val scene: Scene,
    val meshCreators: HashMap<String, (Entity) -> SceneMesh>,
    val sceneObjectSystem: SceneObjectSystem,
) {
  private val uriMeshCreators = HashMap<String, (Entity, Uri) -> SceneMesh>()
  private val asyncMeshCreators = HashMap<String, suspend (Entity, Uri) -> SceneMesh>()
  private val meshCache = HashMap<String, SceneMesh>()
  private val entityMeshes = HashMap<Entity, SceneMesh>()
  private val meshEntities = HashSet<Entity>()
  private val entityTokens = HashMap<Entity, String>()
  private val reloadedMeshes = HashMap<String, File>()
  private val asyncJobs = HashMap<Entity, Job>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  fun registerMeshCreator(baseUrl: String, creator: (Entity, Uri) -> SceneMesh) {
    uriMeshCreators[baseUrl] = creator
  }

  /** For creators that must suspend (e.g. 3D text): the scene object gets its mesh once built. */
  fun registerAsyncMeshCreator(baseUrl: String, creator: suspend (Entity, Uri) -> SceneMesh) {
    asyncMeshCreators[baseUrl] = creator
  }

  fun unregisterMeshCreator(baseUrl: String) {
    meshCreators.remove(baseUrl)
    uriMeshCreators.remove(baseUrl)
    asyncMeshCreators.remove(baseUrl)
  }

  /** Files under [basePath] replace the assets named by [uris] for meshes built from now on. */
  fun addReloadedMeshes(uris: Set<Uri>, basePath: File) {
    for (uri in uris) {
      val path = uri.path ?: continue
      reloadedMeshes[path.removePrefix("/")] = File(basePath, path.removePrefix("/"))
    }
  }

  /** The files the entity's loaded mesh was read from, or null when it has none. */
  fun retrieveAssociatedMeshFilesForEntity(entity: Entity): Array<Uri>? =
      entityMeshes[entity]?.associatedFiles

  /**
   * Builds [meshUri]'s mesh for [entity] (from [fileUri] when given) and sets it on the entity's
   * scene object, creating the object and completing its future the first time.
   */
  fun setMeshForEntity(
      entity: Entity,
      meshUri: Uri,
      fileUri: Uri?,
      defaultShaderOverride: String,
      defaultSceneOverride: Int,
      useCache: Boolean,
  ) {
    val base = baseOf(meshUri)
    asyncJobs.remove(entity)?.cancel()
    val asyncCreator = asyncMeshCreators[base]
    if (asyncCreator != null) {
      val sceneObject = sceneObjectFor(entity, null, meshUri.toString())
      asyncJobs[entity] =
          scope.launch {
            val mesh = asyncCreator(entity, meshUri)
            ensureActive()
            sceneObject.setSceneMesh(mesh, meshUri.toString())
          }
      return
    }
    val creator = meshCreators[base] ?: meshCreators[meshUri.toString()]
    val uriCreator = uriMeshCreators[base]
    val sceneMesh =
        when {
          creator != null -> creator(entity)
          uriCreator != null -> uriCreator(entity, meshUri)
          else -> loadFile(entity, meshUri, fileUri, defaultShaderOverride, defaultSceneOverride, useCache)
        }
    entityMeshes[entity] = sceneMesh
    sceneObjectFor(entity, sceneMesh, meshUri.toString())
  }

  /** Destroys the entity's scene object and forgets its mesh. */
  fun deleteMeshForEntity(entity: Entity) {
    asyncJobs.remove(entity)?.cancel()
    // Only entities whose scene object was made here; a panel's belongs to PanelCreationSystem.
    if (!meshEntities.remove(entity)) {
      return
    }
    val future = sceneObjectSystem.getSceneObject(entity)
    sceneObjectSystem.removeSceneObject(entity)
    future?.getNow(null)?.destroy()
    future?.cancel(false)
    entityMeshes.remove(entity)
    entityTokens.remove(entity)
  }

  /** Drops the cached meshes of [candidateTokens] that no entity uses any more. */
  fun sweepUnusedMeshes(candidateTokens: Set<String>) {
    val inUse = entityTokens.values.toSet()
    for (token in candidateTokens) {
      if (token !in inUse) {
        meshCache.remove(token)
      }
    }
  }

  private fun baseOf(uri: Uri): String = "${uri.scheme}://${uri.authority ?: ""}"

  private fun loadFile(
      entity: Entity,
      meshUri: Uri,
      fileUri: Uri?,
      defaultShaderOverride: String,
      defaultSceneOverride: Int,
      useCache: Boolean,
  ): SceneMesh {
    val reloaded = meshUri.path?.let { reloadedMeshes[it.removePrefix("/")] }
    val source =
        fileUri
            ?: reloaded?.let { Uri.parse("file://" + it.path) }
            ?: LocalizedAssetResolver.resolve(meshUri)
    val token = source.toString()
    entityTokens[entity] = token
    if (useCache) {
      meshCache[token]?.let {
        return it
      }
    }
    Log.d(TAG, "Loading mesh $token for entity ${entity.id}")
    val sceneMesh = SceneMesh.loadLocalFile(token, defaultShaderOverride, defaultSceneOverride)
    meshCache[token] = sceneMesh
    return sceneMesh
  }

  private fun sceneObjectFor(entity: Entity, mesh: SceneMesh?, name: String): SceneObject {
    val existing = sceneObjectSystem.getSceneObject(entity)?.getNow(null)
    if (existing != null) {
      if (mesh != null) {
        existing.setSceneMesh(mesh, name)
      }
      return existing
    }
    val sceneObject =
        if (mesh != null) SceneObject(scene, mesh, name, entity) else SceneObject(scene, entity)
    sceneObjectSystem.replaceOrReuseSceneObjectFuture(entity).complete(sceneObject)
    meshEntities.add(entity)
    return sceneObject
  }

  companion object {
    private const val TAG = "MeshManager"
  }
}
