package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.okhttp3.OkHttpAssetFetcher
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads remote assets (e.g. `https` meshes) into the app's cache directory through
 * [assetFetcher]. Each URI is fetched once; later requests share its future.
 */
object NetworkedAssetLoader {
  /** Fetches the assets; [OkHttpAssetFetcher] unless the app sets its own. */
  @JvmStatic var assetFetcher: AssetFetcher = OkHttpAssetFetcher()

  private val requests = ConcurrentHashMap<String, CompletableFuture<String?>>()

  /**
   * Downloads [uri] to a cache file ending in `.`[extension]. The future completes with the file's
   * path, or exceptionally if the download fails (a later request then tries again).
   */
  @JvmStatic
  fun requestAsset(uri: Uri, extension: String): CompletableFuture<String?> {
    val key = "$uri.$extension"
    val future = CompletableFuture<String?>()
    requests.putIfAbsent(key, future)?.let { return it }
    // java.io.tmpdir is the app's cache directory on Android.
    val dir = File(System.getProperty("java.io.tmpdir"), "networked_assets").apply { mkdirs() }
    val file = File(dir, "${Integer.toHexString(key.hashCode())}.$extension")
    assetFetcher.fetchAsset(
        uri,
        file,
        { future.complete(file.absolutePath) },
        { e ->
          requests.remove(key, future)
          future.completeExceptionally(e)
        })
    return future
  }
}
