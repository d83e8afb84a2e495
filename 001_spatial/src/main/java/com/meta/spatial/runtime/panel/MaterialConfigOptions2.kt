package com.meta.spatial.runtime.panel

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
data class MaterialConfigOptions2(
    var alphaMode: AlphaMode = AlphaMode.MASKED,
    var panelShader: String = "",
    var unlit: Boolean = true,
    var stereoMode: StereoMode = StereoMode.None,
    var overrideTexture: SceneTexture? = null,
    var initializer: (SceneMaterial) -> Unit = {},
) : PanelConfigOptions2.Node()
