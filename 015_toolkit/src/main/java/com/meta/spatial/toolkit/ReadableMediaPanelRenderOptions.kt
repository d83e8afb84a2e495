/*
 * Copies media-panel render settings into a PanelConfigOptions and always turns on
 * forceSceneTexture. In Layer render mode it sets the blend type, the feathered edge and a
 * LayerConfig built from zIndex and the mode's filters. In Mesh mode it clears layerConfig, so
 * zIndex has no effect.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.SamplerConfig
import com.meta.spatial.runtime.StereoMode

data class ReadableMediaPanelRenderOptions(
    val mips: Int = 1,
    val stereoMode: StereoMode = StereoMode.None,
    val samplerConfig: SamplerConfig = PanelConfigOptions.DEFAULT_PANEL_SAMPLER,
    val renderMode: PanelRenderMode = PanelRenderMode.Layer(),
    val zIndex: Int = 0,
) : PanelConfigOptionsModifier {

  override fun applyTo(options: PanelConfigOptions) {
    options.mips = mips
    options.forceSceneTexture = true
    options.stereoMode = stereoMode
    options.samplerConfig = samplerConfig
    when (renderMode) {
      is PanelRenderMode.Layer -> {
        options.layerBlendType = renderMode.layerBlendType
        options.enableLayerFeatheredEdge = renderMode.enableLayerFeatheredEdge
        // Null filters fall back to 0, so zIndex 2 with null filters gives LayerConfig(zIndex = 2,
        // filters = 0).
        options.layerConfig =
            LayerConfig(
                zIndex = zIndex,
                filters = renderMode.filters ?: 0,
            )
      }
      is PanelRenderMode.Mesh -> {
        options.layerConfig = null
      }
    }
  }
}
