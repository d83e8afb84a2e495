/*
 * Turns panel options into a 180-degree equirect dome: applyTo drops glass, sets the EQUIRECT180
 * shape and radius, and swaps any existing layer config for an equirect one.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.EquirectLayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType
import kotlin.math.PI

/**
 * Specifies that the equirect media should be rendered on a dome and with
 * 180 horizontal degrees.
 */
data class Equirect180ShapeOptions(val radius: Float = 5f) :
        PanelConfigOptionsModifier, MediaPanelShapeOptions {
  override fun applyTo(options: PanelConfigOptions) {
    options.includeGlass = false
    options.panelShapeType = PanelShapeType.EQUIRECT180
    options.radiusForCylinderOrSphere = radius
    // With no layer config set, only the shape fields change.
    if (options.layerConfig != null) {
      // The second argument, PI, is the 180-degree span; PI/2 and -PI/2 follow.
      options.layerConfig =
          EquirectLayerConfig(radius, PI.toFloat(), PI.toFloat() / 2, -PI.toFloat() / 2)
              .apply {
                // This still reads the old config, because the assignment only happens after apply
                // returns, so its settings carry over.
                alphaBlend = options.layerConfig!!.alphaBlend
                colorScaleBias = options.layerConfig!!.colorScaleBias
                zIndex = options.layerConfig!!.zIndex
                secure = options.layerConfig!!.secure
                filters = options.layerConfig!!.filters
              }
    }
  }
}
