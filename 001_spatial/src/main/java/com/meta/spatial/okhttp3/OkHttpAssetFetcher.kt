/*
 * Downloads a URL on OkHttp's background dispatcher and writes the whole response body to a file,
 * reporting the result through the onSuccess or onError callback. OkHttpAssetFetcher starts the
 * request, and the anonymous Callback handles network failures, non-2xx statuses and write errors.
 */
package com.meta.spatial.okhttp3

import android.net.Uri
import com.meta.spatial.runtime.AssetFetcher
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** This [AssetFetcher] utilizes the OkHttp3 library for fetching assets. */
class OkHttpAssetFetcher : AssetFetcher {
  /**
   * One client is shared by every fetch made through this instance, so its connection pool and
   * dispatcher are reused.
   */
  val client = OkHttpClient()

  override fun fetchAsset(
      url: Uri,
      outFile: File,
      onSuccess: () -> Unit,
      onError: (Exception) -> Unit,
  ) {
    val request = Request.Builder().url(url.toString()).build()
    client.newCall(request).enqueue(
        object : Callback {
          override fun onFailure(call: Call, e: IOException) {
            onError(e)
          }
          override fun onResponse(call: Call, response: Response) {
            response.use {
              if (response.isSuccessful) {
                try {
                  // The entire body is read into memory before any byte is written to outFile.
                  val bytes = response.body?.bytes() ?: throw IOException("No response body for: $url")
                  FileOutputStream(outFile).use { out -> out.write(bytes) }
                } catch (e: IOException) {
                  onError(e)
                  // Returning here keeps onSuccess from running after onError has already been
                  // called.
                  return
                }
                onSuccess()
              } else {
                onError(RuntimeException("Non-successful HTTP response (${response.code}) for: $url"))
              }
            }
          }
        });
  }
}
