package com.meta.spatial.debugtools

import android.content.Context
import android.net.Uri
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.toolkit.GLXFManager
import com.meta.spatial.toolkit.Mesh
import com.meta.spatial.toolkit.MeshManager
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The AssetReloadSystem class is responsible for managing the reloading of assets, such as meshes
 * and GLXF files, when changes are detected in the asset directory.
 *
 * @param ctx The Android context used to access assets.
 * @param meshManager The manager responsible for handling meshes.
 * @param glXFManager The manager responsible for handling GLXF assets.
 */
class AssetReloadSystem(
    val ctx: Context,
    val meshManager: MeshManager,
    val glXFManager: GLXFManager,
) : SystemBase() {
  companion object {
    private const val TAG = "AssetReloadSystem"
  }

  /**
   * The file observer callback adds from its own thread while execute drains the list, so both
   * sides lock on the list itself.
   */
  private val pathsChanged: MutableList<String> = Collections.synchronizedList(mutableListOf())
  private var fileObserver: RecursiveFileObserver
  /**
   * The path is canonical so startsWith and relativeTo compare like paths. It throws if external
   * storage is unavailable.
   */
  private val basePath: File = ctx.getExternalFilesDir(null)!!.canonicalFile.resolve("app_assets")
  private var receivedCompletionIntent: Boolean = false
  private val scope = CoroutineScope(Dispatchers.Main)

  init {
    if (!basePath.exists()) {
      basePath.mkdirs()
    }

    fileObserver =
        RecursiveFileObserver(basePath) { path ->
          synchronized(pathsChanged) { pathsChanged.add(path) }
        }
    fileObserver.startWatching()

    Log.i(TAG, "Watching files at: $basePath")
  }

  fun receivedCompletionIntent() {
    receivedCompletionIntent = true
  }

  override fun execute() {
    // changed paths are only picked up once a completion intent has been received
    var copyOfPathsChanged = emptyList<String>()

    // The drain and the flag reset happen under one lock, so each completion intent releases
    // exactly one batch of changes.
    synchronized(pathsChanged) {
      if (receivedCompletionIntent) {
        copyOfPathsChanged = pathsChanged.toList()
        pathsChanged.clear()
        receivedCompletionIntent = false
      }
    }

    val toReloadUris = mutableSetOf<Uri>()
    val toReloadVertexShaders = mutableSetOf<String>()
    val toReloadFragmentShaders = mutableSetOf<String>()

    if (copyOfPathsChanged.isNotEmpty()) {
      for (path in copyOfPathsChanged) {
        // Example: with basePath /x/app_assets, a change at /x/app_assets/models/a.glb becomes
        // "models/a.glb".
        val relativeFile = File(path).relativeTo(basePath)

        // A shader counts as vertex or fragment by its ".spv" ending plus ".vert" or ".frag"
        // anywhere in the path, such as "shaders/lit.vert.spv". A path holding both markers is
        // treated as vertex.
        if (path.endsWith(".spv") && path.contains(".vert")) {
          toReloadVertexShaders.add(relativeFile.path)
        } else if (path.endsWith(".spv") && path.contains(".frag")) {
          toReloadFragmentShaders.add(relativeFile.path)
        } else {
          val uri = Uri.parse(relativeFile.path)
          toReloadUris.add(uri)
        }
      }

      Log.i(TAG, "Detected asset changes, hot reloading: $toReloadUris")

      // A uri with no path is tested as an empty string and lands in meshUris unless that passes
      // the GLXF extension check.
      val (glXFUris, meshUris) =
          toReloadUris.partition { uri -> GLXFManager.isSupportedGLXFExtension(uri.path ?: "") }

      meshManager.addReloadedMeshes(meshUris.toSet(), basePath)

      glXFManager.addReloadedGLXFUris(glXFUris.toSet(), basePath)

      // Reload shaders if any shader files were changed
      if (toReloadVertexShaders.isNotEmpty() || toReloadFragmentShaders.isNotEmpty()) {
        Log.i(TAG, "=== SHADER RELOAD DEBUG ===")
        Log.i(TAG, "Base path: ${basePath.path}")
        Log.i(TAG, "Vertex shaders to reload (${toReloadVertexShaders.size}):")
        toReloadVertexShaders.take(10).forEach { Log.i(TAG, "  VERTEX: $it") }
        if (toReloadVertexShaders.size > 10) {
          Log.i(TAG, "  ... and ${toReloadVertexShaders.size - 10} more")
        }
        Log.i(TAG, "Fragment shaders to reload (${toReloadFragmentShaders.size}):")
        toReloadFragmentShaders.take(10).forEach { Log.i(TAG, "  FRAGMENT: $it") }
        if (toReloadFragmentShaders.size > 10) {
          Log.i(TAG, "  ... and ${toReloadFragmentShaders.size - 10} more")
        }
        Log.i(TAG, "=== END SHADER RELOAD DEBUG ===")

        scene.reloadShaders(
            basePath.path,
            toReloadVertexShaders.toList(),
            toReloadFragmentShaders.toList(),
        )
      }

      if (meshUris.isNotEmpty() || glXFUris.isNotEmpty()) {
        // every entity with a mesh is searched to find the ones whose files changed
        val entitiesToReload = mutableMapOf<Entity, Uri>()
        val queryResults = Query.where { has(Mesh.id) }.eval()

        for (entity in queryResults) {
          val meshData = entity.getComponent<Mesh>()
          val associatedMeshFiles = meshManager.retrieveAssociatedMeshFilesForEntity(entity)

          // check to see if any of the associated files have changed.
          // note, these uris are the full file path so we need to relativize
          // them to the base path
          if (associatedMeshFiles != null) {
            for (associatedFile in associatedMeshFiles) {
              val associatedFilePath = File(associatedFile.path)
              // Associated files are absolute paths, so those under basePath are made relative to
              // match the keys in toReloadUris; others are compared as given.
              val relativeMeshFile =
                  if (associatedFilePath.startsWith(basePath)) {
                    Uri.parse(associatedFilePath.relativeTo(basePath).path)
                  } else {
                    associatedFile
                  }

              Log.d(
                  TAG,
                  "Checking associated file: $associatedFile with uri: $relativeMeshFile for mesh: ${meshData.mesh}",
              )
              if (toReloadUris.contains(relativeMeshFile)) {
                // if our asset is not in the base path, copy the file from assets to the base path
                val meshFile = meshData.mesh.path?.let { basePath.resolve(it.removePrefix("/")) }
                if (meshFile != null) {
                  // Associated files outside basePath are copied in from the APK assets, so the
                  // reloaded mesh can find them next to it.
                  ensureFilesExist(associatedMeshFiles)
                  val fileUri = Uri.parse("file://" + meshFile.path)
                  // Keyed by entity, so several changed files of one entity still cause a single
                  // reload.
                  entitiesToReload[entity] = fileUri
                } else {
                  Log.e(TAG, "Failed to find mesh file: " + meshData.mesh)
                }
              }
            }
          }
        }

        for (reloadEntity in entitiesToReload.entries) {
          val entity = reloadEntity.key
          val file = reloadEntity.value
          val meshData = entity.getComponent<Mesh>()

          Log.d(TAG, "Reloading mesh: " + meshData.mesh + ", " + file)

          meshManager.setMeshForEntity(
              entity,
              meshData.mesh,
              file,
              meshData.defaultShaderOverride,
              meshData.defaultSceneOverride,
              false,
          )
        }

        for (uri in glXFUris) {
          Log.i(TAG, "Checking GLXF: $uri ${glXFManager.hasGLXFInfoForUri(uri)}")

          if (glXFManager.hasGLXFInfoForUri(uri)) {
            val glxfFile = uri.path?.let { basePath.resolve(it) }

            Log.i(TAG, "Reloading GLXF: $uri, ${glxfFile?.path}")

            // meshes referenced by a reloaded glxf are not copied to the base path here
            if (glxfFile != null) {
              // The GLXF reload runs on the main dispatcher and may finish after execute returns.
              scope.launch {
                glXFManager.reloadGLXFsFromFile(
                    uri,
                    Uri.parse("file://" + glxfFile.path),
                    meshManager,
                )
              }
            } else {
              Log.e(TAG, "Failed to find GLXF file: $uri")
            }
          }
        }
      }
    }
  }

  private fun ensureFilesExist(associatedFiles: Array<Uri>) {
    for (associatedFile in associatedFiles) {
      val fileLocation = File(associatedFile.path)
      if (fileLocation.startsWith(basePath)) {
        // the file is in the base path, so we don't need to do anything
        continue
      }

      // The asset path is treated as a child of basePath even when it starts with a slash.
      val fileOnSD = File(basePath, associatedFile.path)
      if (!fileOnSD.exists()) {
        Log.d(TAG, "Associated file: $fileOnSD doesn't exist, copying from assets")
        copyFileFromAssets(associatedFile.path ?: "")
      }
    }
  }

  // Copy files from assets to the base path
  private fun copyFileFromAssets(assetPath: String) {
    // Any copy failure is logged and swallowed, and the mesh reload goes ahead anyway.
    try {
      Log.d(TAG, "Attempting to copy $assetPath from assets to $basePath")
      ctx.assets.open(assetPath).use { inputStream ->
        FileOutputStream(File(basePath, assetPath).also { it.parentFile?.mkdirs() }).use { outputStream ->
          inputStream.copyTo(outputStream)
        }
      }
      Log.d(TAG, "Copied $assetPath from assets to $basePath")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to copy $assetPath from assets", e)
    }
  }

  /**
   * This system keeps no per-entity state, so there is nothing to release.
   */
  override fun delete(entity: Entity) {}
}
