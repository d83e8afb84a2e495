/*
 * Describes an equirectangular layer by its radius and radian extents, and forwards blending,
 * color and z-index to LayerConfig.
 */
package com.meta.spatial.runtime

/**
 * The default angles span the full sphere.
 */
@Deprecated("Use PanelConfigOptions.panelShapeType instead", ReplaceWith("LayerConfig"))
class EquirectLayerConfig(
    var radius: Float,
    var centralHorizontalAngle: Float = (2 * Math.PI).toFloat(),
    var upperVerticalAngle: Float = (Math.PI / 2).toFloat(),
    var lowerVerticalAngle: Float = -(Math.PI / 2).toFloat(),
    alphaBlend: LayerAlphaBlend? = null,
    colorScaleBias: LayerColorScaleBias? = null,
    zIndex: Int = 0
) : LayerConfig(alphaBlend, colorScaleBias, zIndex)
