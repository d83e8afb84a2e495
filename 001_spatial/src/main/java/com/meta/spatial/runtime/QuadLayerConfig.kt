package com.meta.spatial.runtime

/**
 * Layer configuration properties for a [com.meta.spatial.runtime.PanelShapeType.QUAD] type
 * [PanelConfigOptions].
 *
 * See more: [com.meta.spatial.runtime.PanelShapeConfig]
 */
@Deprecated("Use PanelConfigOptions.panelShapeType instead")
public class QuadLayerConfig(
    alphaBlend: LayerAlphaBlend? = null,
    colorScaleBias: LayerColorScaleBias? = null,
    zIndex: Int = 0,
) : LayerConfig(alphaBlend = alphaBlend, colorScaleBias = colorScaleBias, zIndex = zIndex)
