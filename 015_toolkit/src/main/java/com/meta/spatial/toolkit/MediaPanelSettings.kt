package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * Defines the settings for a MediaPanel.
 *
 * @param shape The shape options for the panel.
 * @param display The display options for the panel.
 * @param rendering The rendering options for the panel.
 * @param style The style options for the panel.
 * @param input The input options for the panel.
 */
class MediaPanelSettings(
    val shape: MediaPanelShapeOptions,
    val display: MediaPanelDisplayOptions,
    val rendering: MediaPanelRenderOptions = MediaPanelRenderOptions(),
    val style: PanelStyleOptions = PanelStyleOptions(),
    val input: PanelInputOptions = PanelInputOptions(),
) : PanelSettings {

  override fun toPanelConfigOptions(): PanelConfigOptions =
      PanelConfigOptions().also {
        // Every modifier writes into the same options, so a later one overrides shared fields.
        // Rendering runs first, so its forced values can be overridden by the others.
        rendering.applyTo(it)
        shape.applyTo(it)
        display.applyTo(it)
        style.applyTo(it)
        input.applyTo(it)
      }
}
