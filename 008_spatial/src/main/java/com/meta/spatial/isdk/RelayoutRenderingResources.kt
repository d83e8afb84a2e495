package com.meta.spatial.isdk

import com.meta.spatial.runtime.SceneLayer
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.StereoMode

/**
 * Represents the rendering resources used to display a relayout UI layer.
 *
 * This data class encapsulates the core components required for rendering a panel's relayout view.
 *
 * @property layer The [SceneLayer] that defines the visual structure.
 * @property material The [SceneMaterial] used to texture and style the layer.
 * @property stereoMode The [StereoMode] for the layer.
 */
public data class RelayoutRenderingResources(
    val layer: SceneLayer,
    val material: SceneMaterial,
    val stereoMode: StereoMode,
)
