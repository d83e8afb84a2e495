package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelShapeType

/**
 * Shape options for a flat, quad-shaped panel.
 *
 * @param width Width of the panel in meters. Defaults to 1 meter.
 * @param height Height of the panel in meters. Defaults to 0.75 meters.
 */
data class QuadShapeOptions(val width: Float = 1f, val height: Float = 0.75f) :
    PanelConfigOptionsModifier, UIPanelShapeOptions, MediaPanelShapeOptions {
  override fun applyTo(options: PanelConfigOptions) {
    // Quad panels never include glass. A modifier applied later can still change this.
    options.includeGlass = false
    options.panelShapeType = PanelShapeType.QUAD
    options.width = width
    options.height = height
  }
}
