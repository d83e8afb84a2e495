/*
 * Groups shape, display, rendering, style and input options and folds them into one
 * PanelConfigOptions.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

public class UIPanelSettings(
    public val shape: UIPanelShapeOptions = QuadShapeOptions(),
    public val display: UIPanelDisplayOptions = ScreenFractionDisplayOptions(),
    public val rendering: UIPanelRenderOptions = UIPanelRenderOptions(),
    public val style: PanelStyleOptions = PanelStyleOptions(),
    public val input: PanelInputOptions = PanelInputOptions(),
) : PanelSettings {
  override fun toPanelConfigOptions(): PanelConfigOptions {
    return PanelConfigOptions().apply {
      // Each modifier writes onto the same object in this order, rendering first. Where two
      // modifiers set the same field, the later one wins.
      rendering.applyTo(this)
      shape.applyTo(this)
      display.applyTo(this)
      style.applyTo(this)
      input.applyTo(this)
    }
  }
}
