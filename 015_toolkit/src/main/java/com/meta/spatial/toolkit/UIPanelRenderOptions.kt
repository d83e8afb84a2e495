/*
 * Translates a panel render mode into PanelConfigOptions: Mesh clears the layer config, while
 * Layer builds one and copies the blend and feathered-edge settings.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelConfigOptions

public data class UIPanelRenderOptions(
    val renderMode: PanelRenderMode = PanelRenderMode.Layer()
) : PanelConfigOptionsModifier {
  override fun applyTo(options: PanelConfigOptions) {
    when (renderMode) {
      is PanelRenderMode.Mesh -> options.layerConfig = null
      is PanelRenderMode.Layer -> {
        // A null filters value falls back to 0.
        options.layerConfig = LayerConfig(filters = renderMode.filters ?: 0)
        options.layerBlendType = renderMode.layerBlendType
        options.enableLayerFeatheredEdge = renderMode.enableLayerFeatheredEdge
      }
    }
  }
}
