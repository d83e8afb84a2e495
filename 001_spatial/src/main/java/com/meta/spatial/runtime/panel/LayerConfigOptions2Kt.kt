/*
 * Extension builders that add layer settings to a PanelConfigOptions2 and read them back. The
 * value-based layer() merges its arguments over any layer config already present. It then switches
 * the panel material to hole-punch alpha mode, with a shader chosen by the style's transparency
 * flag, and chains a LayerConfigOptions2Element. The LayerConfig overload forwards to it, and
 * layerConfig() reads the current node back as a LayerConfig.
 */
package com.meta.spatial.runtime.panel

import android.util.Log
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.LayerAlphaBlend
import com.meta.spatial.runtime.LayerColorScaleBias
import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.SceneMaterial

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.layer(
    alphaBlend: LayerAlphaBlend? = null,
    colorScaleBias: LayerColorScaleBias? = null,
    zIndex: Int? = null,
    secure: Boolean? = null,
    enabled: Boolean = true
): PanelConfigOptions2 {
  // Disabling skips the material change and chains only a disabled element, so layerConfig() later
  // returns null.
  if (!enabled) return then(LayerConfigOptions2Element(enabled = false))

  // Existing values become defaults for null arguments; for example, layer(zIndex = 2) on a panel
  // whose enabled layer had secure = true keeps secure = true.
  val layerConfig: LayerConfig = layerConfig() ?: LayerConfig()
  val styleConfigOptions: StyleConfigOptions2? = get(StyleConfigOptions2::class.java)
  var configOptions: PanelConfigOptions2
  // A transparent style needs the panel hole-punch shader; otherwise the plain hole-punch shader is
  // used.
  if (styleConfigOptions?.enableTransparent == true) {
    Log.i(
        "PanelConfigOptions2",
        "Set PanelConfigOptions2's alphaMode: HOLE_PUNCH, panelShader: ${SceneMaterial.HOLE_PUNCH_PANEL_SHADER}, because of enabled transparent layer")
    configOptions =
        this
            .material(
                alphaMode = AlphaMode.HOLE_PUNCH,
                panelShader = SceneMaterial.HOLE_PUNCH_PANEL_SHADER)
  } else {
    Log.i(
        "PanelConfigOptions2",
        "Set PanelConfigOptions2's alphaMode: HOLE_PUNCH, panelShader: ${SceneMaterial.HOLE_PUNCH_SHADER}, because of enabled layer")
    configOptions =
        material(
            alphaMode = AlphaMode.HOLE_PUNCH,
            panelShader = SceneMaterial.HOLE_PUNCH_SHADER,
        )
  }

  return configOptions.then(
      LayerConfigOptions2Element(
          alphaBlend ?: layerConfig.alphaBlend,
          colorScaleBias ?: layerConfig.colorScaleBias,
          zIndex ?: layerConfig.zIndex,
          secure ?: layerConfig.secure,
          enabled))
}

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.layer(layerConfig: LayerConfig?): PanelConfigOptions2 {
  // A null config disables the layer instead of applying defaults.
  if (layerConfig == null) return layer(enabled = false)
  return layer(
      layerConfig.alphaBlend,
      layerConfig.colorScaleBias,
      layerConfig.zIndex,
      layerConfig.secure)
}

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.layerConfig(): LayerConfig? {
  return get(LayerConfigOptions2::class.java)?.layerConfig()
}
