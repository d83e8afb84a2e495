/*
 * Mutable layer settings node held in a panel configuration; layerConfig() turns its fields into a
 * LayerConfig, or returns null when the node is disabled.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.LayerAlphaBlend
import com.meta.spatial.runtime.LayerColorScaleBias
import com.meta.spatial.runtime.LayerConfig

@SpatialSDKExperimentalAPI
public data class LayerConfigOptions2(
    var alphaBlend: LayerAlphaBlend? = null,
    var colorScaleBias: LayerColorScaleBias? = null,
    var zIndex: Int = 0,
    var secure: Boolean = false,
    var enabled: Boolean = true,
) : PanelConfigOptions2.Node() {
  public fun layerConfig(): LayerConfig? {
    // A disabled node yields null, so PanelConfigOptions2.layerConfig() reports no layer rather
    // than a default one.
    if (!this.enabled) return null
    val alphaBlend: LayerAlphaBlend? = alphaBlend
    val colorScaleBias: LayerColorScaleBias? = colorScaleBias
    return LayerConfig(alphaBlend, colorScaleBias, zIndex, secure)
  }
}
