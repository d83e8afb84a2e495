package com.meta.spatial.runtime

/** Blend mode of a material, carrying the native mode value. */
public enum class BlendMode(public val mode: Int) {
  OPAQUE(0),
  TRANSLUCENT(1),
  ADDITIVE(2),
}
