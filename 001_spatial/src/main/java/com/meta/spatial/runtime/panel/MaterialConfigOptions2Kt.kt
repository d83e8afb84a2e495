package com.meta.spatial.runtime.panel

import android.util.Log
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneTexture
import com.meta.spatial.runtime.StereoMode

/**
 * Configure material settings for this panel.
 *
 * @param alphaMode alpha will be disabled unless set explicitly via the API.
 * @param panelShader If specified, this shader will be used to draw the panel instead of the
 *   default. The shader needs to exist on the device already.
 * @param unlit On by default. Note that the panel and it's effects won't be visible in the dark,
 *   unless lighting is on OR a light shader is specified via [panelShader].
 * @param overrideTexture An override texture for the main texture for the panel.
 * @param initializer Apply a a lambda function to change some of the properties as you want.
 */
@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.material(
    alphaMode: AlphaMode? = null,
    panelShader: String? = null,
    unlit: Boolean? = null,
    stereoMode: StereoMode? = null,
    overrideTexture: SceneTexture? = null,
    initializer: ((SceneMaterial) -> Unit)? = null,
): PanelConfigOptions2 {
  // Null arguments fall back to the existing material, or to MaterialConfigOptions2 defaults if
  // none exists, so repeated calls merge.
  val m = material() ?: MaterialConfigOptions2()
  // The layer config is only touched when an alphaMode other than HOLE_PUNCH is given and a layer
  // config already exists.
  val config =
      if (alphaMode != null &&
          alphaMode != AlphaMode.HOLE_PUNCH &&
          layerConfig() != null) {
        Log.i(
            "PanelConfigOptions2",
            "Disabled the layer, because alpha mode(${alphaMode}) is not hole punch.",
        )
        this.layer(enabled = false)
      } else {
        this
      }
  return config.then(
      MaterialConfigOptions2Element(
          alphaMode ?: m.alphaMode,
          panelShader ?: m.panelShader,
          unlit ?: m.unlit,
          stereoMode ?: m.stereoMode,
          overrideTexture ?: m.overrideTexture,
          initializer ?: m.initializer,
      ),
  )
}

@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.material(node: MaterialConfigOptions2): PanelConfigOptions2 {
  // Takes every field from node as is, with no merging against an existing material.
  return then(
      MaterialConfigOptions2Element(
          node.alphaMode,
          node.panelShader,
          node.unlit,
          node.stereoMode,
          node.overrideTexture,
          node.initializer,
      ),
  )
}

@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.material(): MaterialConfigOptions2? {
  return get<MaterialConfigOptions2>()
}
