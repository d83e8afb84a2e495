package com.meta.spatial.runtime

/** Texture address mode, carrying the native mode value. */
public enum class AddressMode(public val mode: Int) {
  /**
   * Entries carry explicit native values, so reordering them does not change what is sent.
   */
  REPEAT(0),
  MIRRORED_REPEAT(1),
  CLAMP_TO_EDGE(2),
}
