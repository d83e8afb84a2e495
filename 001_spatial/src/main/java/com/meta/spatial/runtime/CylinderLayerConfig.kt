/*
 * A deprecated cylinder layer described by its radius, which gives a panel's arc angle and aspect
 * ratio.
 */
package com.meta.spatial.runtime

import kotlin.math.PI

@Deprecated("Use PanelConfigOptions.panelShapeType instead")
public class CylinderLayerConfig(
    public var radius: Float,
    alphaBlend: LayerAlphaBlend? = null,
    colorScaleBias: LayerColorScaleBias? = null,
    zIndex: Int = 0,
) : LayerConfig(alphaBlend, colorScaleBias, zIndex) {
  /**
   * Arc width over radius gives radians, capped at PI: width 2 at radius 1 gives 2, and width 4
   * gives PI.
   */
  public fun getCentralAngle(config: PanelShapeConfig): Float {
    return Math.min(config.width / radius, PI.toFloat())
  }

  public fun getAspectRatio(config: PanelShapeConfig): Float = config.width / config.height
}
