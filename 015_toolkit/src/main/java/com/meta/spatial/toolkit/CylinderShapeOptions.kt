/*
 * Describes a glassless cylindrical panel. By default it has radius 5, width 1 and height 0.75.
 * applyTo copies these values onto a PanelConfigOptions.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType

data class CylinderShapeOptions(
    val radius: Float = 5.0f,
    val width: Float = 1.0f,
    val height: Float = 0.75f,
) : PanelConfigOptionsModifier, UIPanelShapeOptions, MediaPanelShapeOptions {
  override fun applyTo(options: PanelConfigOptions) {
    options.includeGlass = false
    options.panelShapeType = PanelShapeType.CYLINDER
    options.radiusForCylinderOrSphere = radius
    options.width = width
    options.height = height
  }
}
