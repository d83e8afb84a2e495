package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.SamplerConfig

/**
 * Applies panel texture sampling and rendering settings.
 *
 * Every argument left `null` keeps the value of the current [render] configuration of these
 * options, or the [RenderConfigOptions2] default if none is set yet.
 */
@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.render(
  mips: Int? = null,
  samplerConfig: SamplerConfig? = null,
  forceSceneTexture: Boolean? = null,
  effectShader: String? = null,
): PanelConfigOptions2 {
  // With no earlier render configuration, the defaults of RenderConfigOptions2 act as the base for
  // arguments left null.
  val node = render() ?: RenderConfigOptions2()
  // The merged element carries every field, so it fully replaces the earlier render settings
  // rather than layering over them.
  return then(
      RenderConfigOptions2Element(
          mips = mips ?: node.mips,
          samplerConfig = samplerConfig ?: node.samplerConfig,
          forceSceneTexture = forceSceneTexture ?: node.forceSceneTexture,
          effectShader = effectShader ?: node.effectShader,
      )
  )
}

/**
 * Copies every field of the given node, so none falls back to the current configuration.
 */
@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.render(node: RenderConfigOptions2): PanelConfigOptions2 =
    render(
        mips = node.mips,
        samplerConfig = node.samplerConfig,
        forceSceneTexture = node.forceSceneTexture,
        effectShader = node.effectShader,
    )

/**
 * The current `render` configuration of the given panel options, if any.
 *
 * @return `null` if not specified.
 * @see render
 * @see RenderConfigOptions2
 */
@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.render(): RenderConfigOptions2? = get(RenderConfigOptions2::class.java)
