/*
 * Turns panel options into a full 360-degree equirect sphere: applyTo drops glass, sets the
 * EQUIRECT shape and radius, and swaps any existing layer config for an equirect one.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.EquirectLayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType
import kotlin.math.PI

/**
 * Specifies that the equirect media should be rendered on a sphere,
 * with a full 360 degrees of view.
 */
data class Equirect360ShapeOptions(val radius: Float = 5f) :
        PanelConfigOptionsModifier, MediaPanelShapeOptions {
  override fun applyTo(options: PanelConfigOptions) {
    options.includeGlass = false
    options.panelShapeType = PanelShapeType.EQUIRECT
    options.radiusForCylinderOrSphere = radius
    // With no layer config set, only the shape fields change.
    if (options.layerConfig != null) {
      // The second argument, 2 * PI, is the full 360-degree span; PI/2 and -PI/2 follow.
      options.layerConfig =
          EquirectLayerConfig(radius, 2 * PI.toFloat(), PI.toFloat() / 2, -PI.toFloat() / 2)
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
