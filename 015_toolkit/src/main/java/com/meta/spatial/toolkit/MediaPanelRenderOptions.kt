package com.meta.spatial.toolkit

import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.SamplerConfig
import com.meta.spatial.runtime.StereoMode

/**
 * Defines the rendering options for a MediaPanel. This includes DRM, stereo mode, and layer
 * filtering settings.
 *
 * @param isDRM Whether to use DRM.
 * @param stereoMode The stereo mode of the panel.
 * @param samplerConfig The sampler configuration of the panel.
 * @param layerFilters Bitmask used to deterministically control which cameras render the panel.
 * @param zIndex An integer value that can be used to force specific layer orders.
 */
data class MediaPanelRenderOptions(
    val isDRM: Boolean = false,
    val stereoMode: StereoMode = StereoMode.None,
    val samplerConfig: SamplerConfig = PanelConfigOptions.DEFAULT_PANEL_SAMPLER,
    val layerFilters: Int = 0,
    val zIndex: Int = 0,
) : PanelConfigOptionsModifier {
  /**
   * Forces an opaque, single-mip panel with no transparency, scene texture or effect shader,
   * whatever was set before. Only stereo, sampler and layer settings come from this object.
   */
  override fun applyTo(options: PanelConfigOptions) {
    options.mips = 1
    options.forceSceneTexture = false
    options.enableTransparent = false
    options.effectShader = ""
    options.alphaMode = AlphaMode.OPAQUE
    options.stereoMode = stereoMode
    options.samplerConfig = samplerConfig
    options.layerConfig =
        LayerConfig(
            secure = isDRM,
            filters = layerFilters,
            zIndex = zIndex,
        )
  }
}
