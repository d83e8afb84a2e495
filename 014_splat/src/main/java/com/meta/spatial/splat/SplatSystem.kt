package com.meta.spatial.splat

import android.content.Context
import android.net.Uri
import android.util.Log

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.NetworkedAssetLoader
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.MeshCollision
import com.meta.spatial.toolkit.Visible

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await

class SplatSystem(val context: SpatialContext) : SystemBase() {
  private val scope = MainScope()
  private var debug: Boolean = false
  /** Query for entities whose Splat component changed or was created */
  private val changedOrCreatedSplatQuery = Query.where { changed(Splat.id) }
  private val allSplatsQuery = Query.where { has(Splat.id) }
  private val updatedVisibilityQuery = Query.where { (has(Splat.id).and(changed(Visible.id))) }
  /** The entities that have a Splat component */
  private var splatEntityIDs = mutableSetOf<Long>()
  private var isLoading = mutableSetOf<Long>()

  init {
    nativeInit(context.spatial.appPtr_)
  }

  internal val handle: Long
    get() = context.spatial.appPtr_

  override fun execute() {
    for (entity :Entity in changedOrCreatedSplatQuery.eval()) {
      // Only the first changed entity seen while no splat is tracked is recorded. Later entities
      // stay untracked, so only that one is ever loaded until delete empties the set.
      if(splatEntityIDs.count() == 0){
        splatEntityIDs.add(entity.id);
      }
        if(splatEntityIDs.count() >= 1){
          val splats = allSplatsQuery.eval().toList()
          if(splats.count() > 1){
            val splatCount = splats.count()
            Log.w("Spatial SDK Gaussian Splat", "WARNING: Attempting to create more than a single Gaussian Splat is not supported. $splatCount splats created.")
          }
        }
      if(splatEntityIDs.contains(entity.id)) {
        loadSplatAsync(entity, context, entity.getComponent<Splat>().path)
      }
    }

    for(entity : Entity in updatedVisibilityQuery.eval()) {
        setSplatVisibility(entity.id, shouldBeVisible(entity))
    }
  }

  /**
   * Removing the id from the tracked set lets the next changed Splat entity become the loaded one.
   */
  override fun delete(entity: Entity) {
    nativeClearSplatData(handle, entity.id);
    splatEntityIDs.remove(entity.id)
    isLoading.remove(entity.id)
    return
  }


  /**
   * Cancels the coroutines of loads started by loadSplatAsync that are still pending.
   */
  override fun destroy(){
    scope.cancel();
    super.destroy()
  }

  fun shouldBeVisible(entity: Entity): Boolean{
    // Elvis binds tighter than &&, so this reads (isVisible ?: true) && not loading: no Visible
    // component counts as visible, and a loading splat is always hidden.
    return entity.tryGetComponent<Visible>()?.isVisible ?: true && !isLoading.contains(entity.id)
  }

  /**
   * This function can move, scale and rotate a Gaussian Splat if called
   * with a new position, scale, or rotation.
   * 
   * @param entityID of the Gaussian Splat previously created
   * @param pose new position 
   * @param scale new scale
   * @return None
   */
  fun updateSplatTransform(entityID: Long, pose: Pose, scale: Vector3): Unit {
    // The quaternion is passed in w, x, y, z order.
    return nativeUpdateSplatTransform(
      handle,
      entityID,
      pose.t.x,
      pose.t.y,
      pose.t.z,
      pose.q.w,
      pose.q.x,
      pose.q.y,
      pose.q.z,
      scale.x,
      scale.y,
      scale.z,
    )
  }


  /**
   * @return true if the splat renderer is initialized, false otherwise
   */
  fun isSplatRendererInitialized(): Boolean {
    return nativeIsSplatRendererInitialized(handle)
  }

  /**
   * Sets the visibility of the Gaussian Splat to visibility (value)
   *
   * @param entityID of the Gaussian Splat previously created
   * @param visibility (true or false) to show / hide the Splat 
   * @return None
   */
  fun setSplatVisibility(entityID: Long, visibility: Boolean): Unit {
    return nativeSetSplatVisibility(handle, entityID, visibility)
  }

  fun loadSplatAsync(entity : Entity, context: SpatialContext, uri: Uri) {
    // Marks the entity as loading and hides it before the coroutine starts, so shouldBeVisible
    // keeps it hidden until the buffer is in the renderer. On failure it stays marked and hidden.
    isLoading.add(entity.id);
    nativeSetSplatVisibility(handle, entity.id, false);

    context.spatial.dataModel
    // Read on the calling thread before launching; only its ordinal reaches the native loader.
    val hittable: MeshCollision = entity.tryGetComponent<Hittable>()?.hittable ?: MeshCollision.LineTest

    scope.launch(Dispatchers.Default) {
      val result = loadFileFromUri(context, uri)

      // Handle result
      result.onSuccess { (buffer, format) ->
        // Load into the Splat renderer
        nativeLoadSplatFromBuffer(handle, entity.id, buffer, buffer.size, format.ordinal, hittable.ordinal)
        // The final visibility and the completion event are applied on the main thread.
        withContext(Dispatchers.Main) {
          if (!splatEntityIDs.contains(entity.id)) {
            nativeClearSplatData(handle, entity.id)
            return@withContext
          }
          isLoading.remove(entity.id);
          nativeSetSplatVisibility(handle, entity.id, shouldBeVisible(entity))
          val dataModel = context.spatial.dataModel
          dataModel.sendEvent(entity, "SplatLoadComplete", SplatLoadEventArgs.success(dataModel))
        }
      }

     result.onFailure { error ->
        Log.e("FileLoader", "Load failed: ${error.message}")
        withContext(Dispatchers.Main) {
          if (!splatEntityIDs.contains(entity.id)) return@withContext
          val dataModel = context.spatial.dataModel
          dataModel.sendEvent(entity, "SplatLoadComplete", SplatLoadEventArgs.failure(error.message ?: "Unknown error", dataModel))
        }
      }
    }
  }

  suspend fun loadFileFromUri(
    context: Context,
    uri: Uri
  ): Result<Pair<ByteArray, SplatFormat>> = withContext(Dispatchers.IO) {
    try {
      val (buffer, formatType) = when (uri.scheme) {
        "apk" -> {
          // Detect format from URI extension first (for apk://)
          val formatType = SplatFormat.fromUri(uri)
          // Load from android_asset
          val path = uri.toString().removePrefix("apk://")
          val buffer = context.assets.open(path).use { it.readBytes() }
          Pair(buffer, formatType)
        }

        "file" -> {
          // Detect format from URI extension first
          val formatType = SplatFormat.fromUri(uri)
          // Load from local file system
          val file: File = File(uri.path ?: throw IllegalArgumentException("Invalid file path"))
          Pair(file.readBytes(), formatType)
        }

        "http", "https" -> {
          var formatType = SplatFormat.fromUri(uri)
          val file: File = File(NetworkedAssetLoader.requestAsset(uri, formatType.extension).await())
          // Only downloads sniff the file contents when the extension gives no format. Apk and
          // file URIs pass UNKNOWN on to the native loader.
          if(formatType == SplatFormat.UNKNOWN){
              //Try to detect if unknown format type
              formatType = detectFormatFromFileContents(file);
              //If still unknown then throw illegal argument exception
              if(formatType == SplatFormat.UNKNOWN){
                throw IllegalArgumentException("Could not detect splat file format: $uri")
              }
          }

          Pair(file.readBytes(), formatType)
        }

        else -> {
          // Handle other schemes
          throw IllegalArgumentException("Unsupported URI scheme: ${uri.scheme}")
        }
      }
      // Every exception, including the IllegalArgumentExceptions above, becomes a failure Result;
      // nothing is rethrown to the caller.
      Result.success(Pair(buffer, formatType))
    } catch (e: Exception) {
      Log.e("FileLoader", "Failed to load from $uri: ${e.message}", e)
      Result.failure(e)
    }
  }

  private external fun nativeInit(appInst: Long)
  private external fun nativeSetSplatVisibility(appInst: Long, entityID:  Long, visibility: Boolean)
  private external fun nativeClearSplatData(appInst: Long, entityID: Long)
  private external fun nativeUpdateSplatTransform(appInst: Long, entityID: Long, tx: Float, ty: Float, tz: Float, qw: Float, qx: Float, qy: Float, qz: Float, sx: Float, sy: Float, sz: Float)
  private external fun nativeIsSplatRendererInitialized(appInst: Long): Boolean
  private external fun nativeLoadSplatFromBuffer(appInst: Long, entityID: Long, buffer: ByteArray, bufferSize: Int, bufferFormat: Int, hittable: Int)

  /**
   * SPZ is tried before PLY. A missing file or any read error yields UNKNOWN rather than throwing.
   */
  internal fun detectFormatFromFileContents(file : File): SplatFormat {
    try {
      val filename = file.absolutePath

      // Check if file exists
      if (!file.exists()) {
          throw FileNotFoundException("File does not exist: $filename ")
      }

      // Check if it's a SPZ file
      if (isSpzFile(file)) {
        return SplatFormat.SPZ // "spz" type
      }

      // Check if it's a PLY file
      if (isPlyFile(file)) {
        return SplatFormat.PLY
      }
      return SplatFormat.UNKNOWN
    } catch (e: Exception) {
        Log.e("FileLoader", e.message.toString())
        return SplatFormat.UNKNOWN // "unknown" type
    }
  }

  fun isPlyFile(file: File): Boolean {
    val header = file.inputStream().use { stream ->
        val buffer = ByteArray(16)
        val bytesRead = stream.read(buffer)
        // read returns -1 for an empty file
        buffer.copyOf(maxOf(bytesRead, 0))
    }

    // The header was trimmed to the bytes read, so a file shorter than three bytes fails here.
    return header.size >= 3 &&
        header.take(3).toByteArray().contentEquals(
            "ply".toByteArray(Charsets.US_ASCII)
        )
  }

  fun isSpzFile(file: File): Boolean {
    val MAGIC = 0x5053474E // "NGSP" in little-endian
    val VALID_VERSIONS = setOf(2, 3)
    return try {
      FileInputStream(file).use { fis ->
        val inputStream: InputStream

        // Check if file is gzip compressed
        val firstBytes = fis.read()
        val secondBytes = fis.read()

        // gzip magic number is 1f 8b
        if (firstBytes == 0x1f && secondBytes == 0x8b) {
          // It's gzip compressed
          fis.close()
          val gzipStream = FileInputStream(file)
          inputStream = GZIPInputStream(gzipStream)
        } else {
          // Not compressed, reset and read uncompressed
          fis.channel.position(0)
          inputStream = fis
        }

        inputStream.use { stream ->
          // Read header (16 bytes total)
          val header = ByteArray(16)
          val bytesRead = stream.read(header)
          // A single read must fill all 16 header bytes; a short read, including one from the gzip
          // stream, is treated as not SPZ.
          if (bytesRead != 16) return false

          // Parse magic (first 4 bytes, little-endian)
          val magic = (header[0].toInt() and 0xFF) or
            ((header[1].toInt() and 0xFF) shl 8) or
            ((header[2].toInt() and 0xFF) shl 16) or
            ((header[3].toInt() and 0xFF) shl 24)

          // Parse version (next 4 bytes, little-endian)
          val version = (header[4].toInt() and 0xFF) or
            ((header[5].toInt() and 0xFF) shl 8) or
            ((header[6].toInt() and 0xFF) shl 16) or
            ((header[7].toInt() and 0xFF) shl 24)

          // Byte 15 must be zero for the header to count as SPZ.
          val reserved = (header[0xF].toInt() and 0xFF)

          // Validate magic, version and the reserved byte
          return magic == MAGIC && version in VALID_VERSIONS && reserved == 0
        }
      }
    } catch (e: Exception) {
        // Any I/O or gzip error means the file is not treated as SPZ.
        false
    }
  }
}
