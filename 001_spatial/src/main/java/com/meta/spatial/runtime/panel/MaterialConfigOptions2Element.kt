/*
 * Immutable element holding panel material settings: create builds a new mutable
 * MaterialConfigOptions2 node from its six fields, and update copies those same fields onto an
 * existing node, so a node can be reused instead of rebuilt.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneTexture
import com.meta.spatial.runtime.StereoMode

@SpatialSDKExperimentalAPI
data class MaterialConfigOptions2Element(
    val alphaMode: AlphaMode = AlphaMode.MASKED,
    val panelShader: String = "",
    val unlit: Boolean = true,
    val stereoMode: StereoMode = StereoMode.None,
    val overrideTexture: SceneTexture? = null,
    val initializer: (SceneMaterial) -> Unit = {},
) : PanelConfigOptions2Element<MaterialConfigOptions2>() {
  // Arguments are passed by position, so their order must match the MaterialConfigOptions2
  // constructor.
  override fun create() =
      MaterialConfigOptions2(
          alphaMode,
          panelShader,
          unlit,
          stereoMode,
          overrideTexture,
          initializer,
      )

  // Overwrites every field, including those left at defaults, so none of the node's earlier values
  // survive.
  override fun update(node: MaterialConfigOptions2) {
    node.alphaMode = alphaMode
    node.panelShader = panelShader
    node.unlit = unlit
    node.stereoMode = stereoMode
    node.overrideTexture = overrideTexture
    node.initializer = initializer
  }
}
