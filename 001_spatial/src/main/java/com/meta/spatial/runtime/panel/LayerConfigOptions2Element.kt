/*
 * Immutable description of layer settings that builds a new LayerConfigOptions2 node through
 * create() and copies its values onto an existing node through update().
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.LayerAlphaBlend
import com.meta.spatial.runtime.LayerColorScaleBias

@SpatialSDKExperimentalAPI
public data class LayerConfigOptions2Element(
    val alphaBlend: LayerAlphaBlend? = null,
    val colorScaleBias: LayerColorScaleBias? = null,
    val zIndex: Int = 0,
    val secure: Boolean = false,
    val enabled: Boolean = true,
) : PanelConfigOptions2Element<LayerConfigOptions2>() {
  override fun create(): LayerConfigOptions2 =
      LayerConfigOptions2(alphaBlend, colorScaleBias, zIndex, secure, enabled)

  /**
   * Overwrites every field, enabled included, so an existing node ends up matching this element
   * exactly.
   */
  override fun update(node: LayerConfigOptions2) {
    node.alphaBlend = this.alphaBlend
    node.colorScaleBias = this.colorScaleBias
    node.zIndex = this.zIndex
    node.secure = this.secure
    node.enabled = this.enabled
  }
}
