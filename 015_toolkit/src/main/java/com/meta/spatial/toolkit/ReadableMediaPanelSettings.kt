/*
 * Bundles the shape, display, rendering, style and input options and merges them into one
 * PanelConfigOptions by applying each modifier to a fresh instance.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

class ReadableMediaPanelSettings(
    val shape: MediaPanelShapeOptions = QuadShapeOptions(),
    val display: MediaPanelDisplayOptions,
    val rendering: ReadableMediaPanelRenderOptions = ReadableMediaPanelRenderOptions(),
    val style: PanelStyleOptions = PanelStyleOptions(),
    val input: PanelInputOptions = PanelInputOptions(),
) : PanelSettings {
  override fun toPanelConfigOptions(): PanelConfigOptions {
    val options = PanelConfigOptions()
    // Rendering is applied first, so the later modifiers can overwrite any field it set.
    rendering.applyTo(options)
    options.run {
      shape.applyTo(options)
      display.applyTo(options)
      style.applyTo(options)
      input.applyTo(options)
    }
    return options
  }
}
