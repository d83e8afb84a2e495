/*
 * Carries one set of render values into a RenderConfigOptions2 node, built fresh by create or
 * overwritten field by field in update.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.SamplerConfig

/**
 * @suppress
 */
@SpatialSDKExperimentalAPI
data class RenderConfigOptions2Element(
    val mips: Int = 4,
    val samplerConfig: SamplerConfig = RenderConfigOptions2.DEFAULT_PANEL_SAMPLER,
    val forceSceneTexture: Boolean = false,
    val effectShader: String = "",
) : PanelConfigOptions2Element<RenderConfigOptions2>() {

  override fun create(): RenderConfigOptions2 =
      RenderConfigOptions2(mips, samplerConfig, forceSceneTexture, effectShader)

  /**
   * Nothing is kept from the node; render() preserves earlier values only by copying them into
   * this element first.
   */
  override fun update(node: RenderConfigOptions2) {
    node.mips = mips
    node.samplerConfig = samplerConfig
    node.forceSceneTexture = forceSceneTexture
    node.effectShader = effectShader
  }
}
