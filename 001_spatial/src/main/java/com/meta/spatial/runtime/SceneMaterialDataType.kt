package com.meta.spatial.runtime

/** Type of a custom material attribute, carrying the native type id. */
public enum class SceneMaterialDataType(public val id: Int) {
  Vector4(0),
  Texture2D(1),
}
