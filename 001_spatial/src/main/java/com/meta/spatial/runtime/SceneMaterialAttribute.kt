package com.meta.spatial.runtime

/** A named uniform of a custom material's shader; see [SceneMaterial.custom]. */
public class SceneMaterialAttribute(public val name: String, public val type: SceneMaterialDataType)
