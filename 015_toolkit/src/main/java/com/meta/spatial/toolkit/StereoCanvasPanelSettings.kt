/*
 * Checks that the per-eye sizes are positive and builds PanelConfigOptions from them. The options
 * are filled in a fixed order, so any modifier applied later overwrites fields set by earlier
 * ones.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * Authoring-time creation settings for an arbitrary PanelSceneObject surface.
 */
data class StereoCanvasPanelSettings(
    val shape: MediaPanelShapeOptions = QuadShapeOptions(),
    val perEyeWidthPx: Int,
    val perEyeHeightPx: Int,
    val layout: StereoCanvasLayout = StereoCanvasLayout.Mono,
    val rendering: PanelConfigOptionsModifier = MediaPanelRenderOptions(),
    val enableTransparent: Boolean? = null,
    val style: PanelStyleOptions = PanelStyleOptions(),
    val input: PanelInputOptions = PanelInputOptions(),
) : PanelSettings {
  override fun toPanelConfigOptions(): PanelConfigOptions {
    require(perEyeWidthPx > 0) { "perEyeWidthPx must be > 0." }
    require(perEyeHeightPx > 0) { "perEyeHeightPx must be > 0." }
    return PanelConfigOptions().apply {
      // Rendering and shape go first, so the layout size and stereoMode set below win over any
      // values they wrote. Style and input go last and can override everything before them.
      rendering.applyTo(this)
      shape.applyTo(this)
      layoutWidthInPx = layout.fullWidthPx(perEyeWidthPx)
      layoutHeightInPx = layout.fullHeightPx(perEyeHeightPx)
      stereoMode = layout.toStereoMode()
      // The qualified `this` is needed because PanelConfigOptions also has enableTransparent. A
      // null setting leaves whatever value rendering or shape set.
      val transparent = this@StereoCanvasPanelSettings.enableTransparent
      if (transparent != null) {
        this.enableTransparent = transparent
      }
      style.applyTo(this)
      input.applyTo(this)
    }
  }
}
