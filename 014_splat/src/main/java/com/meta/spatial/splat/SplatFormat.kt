/*
 * Picks a splat format from a URI's file extension.
 */
package com.meta.spatial.splat

import android.net.Uri

/**
 * Supported splat formats.
 *
 * @property extension The file extension of the format.
 */
enum class SplatFormat(val extension: String) {
  PLY("ply"),
  SPZ("spz"),
  UNKNOWN("unknown"),
  ;

  companion object {

    fun fromUri(uri: Uri): SplatFormat {
      // Lowercasing lets scene.PLY match PLY.
      val uriStr = uri.toString().lowercase()
      return when {
        uriStr.endsWith(".${PLY.extension}") -> PLY
        uriStr.endsWith(".${SPZ.extension}") -> SPZ
        // Web URIs with no known extension give UNKNOWN; any other scheme without one throws.
        uri.scheme == "http" || uri.scheme == "https" -> UNKNOWN
        else -> throw IllegalArgumentException("Unsupported splat file format: $uri")
      }
    }
  }
}
