package com.meta.spatial.toolkit

import android.net.Uri

/** Helpers for the built-in text3d mesh service. */
object Text3D {
  /** Base URI for text3d meshes, e.g. `mesh://text3d`. */
  const val BASE_URI = "mesh://text3d"

  /**
   * Creates a text3d mesh URI with optional parameters.
   *
   * @param text Text to extrude.
   * @param fontSize Font size in meters.
   * @param depth Extrusion depth in meters.
   * @param fontFamily Font family to load.
   * @param letterSpacing Letter spacing.
   * @param curveSegments Number of segments per curve.
   */
  fun create(
      text: String,
      fontSize: Float = DEFAULT_FONT_SIZE,
      depth: Float = DEFAULT_DEPTH,
      fontFamily: String = DEFAULT_FONT_FAMILY,
      letterSpacing: Float = DEFAULT_LETTER_SPACING,
      curveSegments: Int = DEFAULT_CURVE_SEGMENTS,
  ): Uri {
    // All six parameters are always written, defaults included. Uri.Builder percent-encodes each
    // value, so text with spaces, '&' or '=' survives intact. Numbers use toString, so the default
    // font size appears as "0.1" and curve segments as "4".
    return Uri.parse(BASE_URI)
        .buildUpon()
        .appendQueryParameter("text", text)
        .appendQueryParameter("fontSize", fontSize.toString())
        .appendQueryParameter("depth", depth.toString())
        .appendQueryParameter("fontFamily", fontFamily)
        .appendQueryParameter("letterSpacing", letterSpacing.toString())
        .appendQueryParameter("curveSegments", curveSegments.toString())
        .build()
  }

  // Default font size in meters.
  const val DEFAULT_FONT_SIZE = 0.1f

  // Default extrusion depth in meters.
  const val DEFAULT_DEPTH = 0.02f

  // Default font family to load.
  const val DEFAULT_FONT_FAMILY = "sans-serif"

  // Default letter spacing.
  const val DEFAULT_LETTER_SPACING = 0.0f

  // Default number of segments per curve.
  const val DEFAULT_CURVE_SEGMENTS = 4
}
