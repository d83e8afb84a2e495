package com.meta.spatial.core

import android.content.Context
import android.util.Log
import java.io.FileNotFoundException
import org.json.JSONObject

object SpatialIdsBootstrap {
  private const val TAG = "SpatialIdsBootstrap"

  /** Asset file name in apk's `assets/` root. */
  const val ASSET_PATH = "spatial_ids.json"

  /**
   * Look for `assets/spatial_ids.json` and install it via [SpatialIdRegistry.install] if present.
   * Silently no-ops when the file is missing.
   *
   * Caught exception types:
   * - [java.io.FileNotFoundException]: the asset is absent; returns false without logging.
   * - Any other [Exception] (e.g. [java.io.IOException] for I/O failure) logs at WARN and returns
   *   false.
   *
   * [Error]s are not caught. Parsing happens after the asset is read, so malformed JSON is not
   * caught here either.
   */
  public fun installIfPresent(context: Context): Boolean {
    // Reading is kept apart from parse so that only failures to load the asset are caught here.
    // JSON errors from parse reach the caller.
    val json =
        try {
          context.assets.open(ASSET_PATH).use { stream ->
            stream.bufferedReader(Charsets.UTF_8).readText()
          }
        } catch (e: FileNotFoundException) {
          // This clause must stay ahead of the general Exception clause, or a missing asset would
          // log a warning.
          return false
        } catch (e: Exception) {
          Log.w(
              TAG,
              "installIfPresent skipped (${e::class.java.simpleName}); asset not loaded",
          )
          return false
        }
    // Throws JSONException if either object is absent or a value cannot be read as an int. Nothing
    // is installed in that case.
    val (comps, attrs) = parse(json)
    SpatialIdRegistry.install(comps, attrs)
    return true
  }

  @SpatialSDKInternalTestingAPI
  fun parse(json: String): Pair<Map<String, Int>, Map<String, Int>> {
    val root = JSONObject(json)
    val components =
        root
            .getJSONObject("components")
            .toIntMap()
    val attributes =
        root
            .getJSONObject("attributes")
            .toIntMap()
    return components to attributes
  }

  private fun JSONObject.toIntMap(): Map<String, Int> {
    val out = HashMap<String, Int>(length())
    val keys = keys()
    while (keys.hasNext()) {
      val k = keys.next()
      // Keys are unique within a JSONObject, so each name gets exactly one id. The same id under
      // two names is kept for both.
      out[k] = getInt(k)
    }
    return out
  }
}
