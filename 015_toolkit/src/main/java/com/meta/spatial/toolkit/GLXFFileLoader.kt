/*
 * Loads a file named by a URI and parses its text as a JSON object. loadGLXFContent calls
 * loadFile, which picks a reader by URI scheme on the IO dispatcher. Each reader sizes a byte
 * buffer from available(), reads the stream into it, closes it and decodes the bytes as UTF-8.
 * Read errors are printed and rethrown as RuntimeException carrying the path.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GLXFFileLoader(private val context: Context) {

  /** Reads the file at [uri] and parses its contents as JSON. */
  suspend fun loadGLXFContent(uri: Uri): JSONObject {
    return JSONObject(loadFile(uri))
  }

  // "file" URIs are read from the device, "apk" URIs and scheme-less URIs from the app assets.
  private suspend fun loadFile(uri: Uri): String =
      withContext(Dispatchers.IO) {
        when (uri.scheme) {
          "file" -> loadFileFromDevice(uri)
          "apk" -> loadFileFromAssets(uri.path ?: throw IllegalArgumentException("Unsupported scheme: ${uri.scheme} when loading $uri"))
          // With no scheme, the whole URI string is used as the asset path, e.g. "scenes/a.glxf".
          null -> loadFileFromAssets(uri.toString())
          else -> throw IllegalArgumentException("Unsupported scheme: ${uri.scheme} when loading $uri")
        }
      }

  private suspend fun loadFileFromAssets(fileName: String): String =
      withContext(Dispatchers.IO) {
        // This check sits outside the try, so an empty name reaches the caller as
        // IllegalArgumentException rather than RuntimeException.
        if (fileName.isEmpty()) {
          throw IllegalArgumentException("Empty file name")
        }
        // Asset paths are relative to the assets root, so a leading slash is removed.
        val modifiedFileName = if (fileName.startsWith("/")) fileName.substring(1) else fileName
        try {
          val file = context.assets.open(modifiedFileName)
          val size = file.available()
          val buffer = ByteArray(size)
          file.read(buffer)
          file.close()
          return@withContext String(buffer, Charset.forName("UTF-8"))
        } catch (ex: Exception) {
          ex.printStackTrace()
          // Only the message is passed on, because the caught exception is not attached as the
          // cause.
          throw RuntimeException("Failed to load asset file: $modifiedFileName")
        }
      }

  private suspend fun loadFileFromDevice(uri: Uri): String =
      withContext(Dispatchers.IO) {
        try {
          // A null stream throws inside the try, so the caller receives a RuntimeException here
          // too.
          val file = context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("Error loading glXF. Invalid file name: $uri")
          val size = file.available()
          val buffer = ByteArray(size)
          file.read(buffer)
          file.close()
          return@withContext String(buffer, Charset.forName("UTF-8"))
        } catch (ex: Exception) {
          ex.printStackTrace()
          throw RuntimeException("Failed to load asset file: $uri")
        }
      }
}
