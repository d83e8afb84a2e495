/*
 * Holds a panel's size, shape, rendering and input settings, and works out its pixel layout from
 * them. Pixel width comes from an explicit pixel count if one is set, then from a dp count, then
 * from a share of the eye buffer width. Pixel height is resolved the same way, except its last
 * fallback scales the resolved width by the height-to-width ratio. Dp values convert to pixels
 * through layoutDpi.
 */
package com.meta.spatial.runtime

import android.os.Build
import java.util.Locale

public data class PanelConfigOptions(
    public var layoutHeightInPx: Int = 0,
    public var layoutWidthInPx: Int = 0,
    public var layoutHeightInDp: Float = 0f,
    public var layoutWidthInDp: Float = 0f,
    public var layoutDpi: Int = DEFAULT_DPI,
    override var height: Float = 0.75f,
    override var width: Float = 1f,
    override var radiusForCylinderOrSphere: Float = 100f,
    override var pivotOffsetHeight: Float = 0.5f,
    override var pivotOffsetWidth: Float = 0.5f,
    override var fractionOfScreen: Float = 0.5f,
    public var mips: Int = 4,
    public var samplerConfig: SamplerConfig = DEFAULT_PANEL_SAMPLER,
    override var unlit: Boolean = true,
    override var includeGlass: Boolean = true,
    override var stereoMode: StereoMode = StereoMode.None,
    override var alphaMode: AlphaMode = AlphaMode.MASKED,
    override var forceSceneTexture: Boolean = false,
    public var clickButtons: Int = DEFAULT_CLICK_BUTTONS,
    override var panelShader: String = "",
    public var effectShader: String = "",
    override var sceneMeshCreator: ((PanelShapeConfig, SceneTexture) -> SceneMesh)? = null,
    override var layerConfig: LayerConfig? = null,
    override var panelShapeType: PanelShapeType = PanelShapeType.QUAD,
    override var enableTransparent: Boolean = false,
    @Deprecated("Use layerConfig instead") override var enableLayer: Boolean = false,
    public var themeResourceId: Int = 0,
) : PanelShapeConfig() {

  public companion object {
    public const val EYEBUFFER_WIDTH: Int = 2064
    public const val EYEBUFFER_HEIGHT: Int = 2208
    public const val DEFAULT_DPI: Int = 288

    /**
     * Lowercasing with Locale.ROOT keeps the board match independent of the device locale; any
     * unlisted board gets Quest2 density.
     */
    public val DEVICE_PPD: PixelsPerDegree =
        when (Build.BOARD.lowercase(Locale.ROOT)) {
          "eureka" -> PixelsPerDegree.Quest3
          "panther" -> PixelsPerDegree.Quest3S
          "seacliff" -> PixelsPerDegree.QuestPro
          "hollywood" -> PixelsPerDegree.Quest2
          else -> PixelsPerDegree.Quest2
        }

    // Scales a 256 dpi baseline by the device's pixel density relative to Quest 2
    public val DEVICE_DPI: Int = (256 * DEVICE_PPD.value / PixelsPerDegree.Quest2.value).toInt()

    /**
     * ORing the bit flags yields one mask, which clickButtons takes as its default.
     */
    public val DEFAULT_CLICK_BUTTONS: Int =
        ButtonBits.buttonA or ButtonBits.buttonX or ButtonBits.buttonTriggerL or ButtonBits.buttonTriggerR

    /**
     * Edge clamping on both axes, and the negative lodBias shifts mip selection toward sharper
     * levels.
     */
    public val DEFAULT_PANEL_SAMPLER: SamplerConfig =
        SamplerConfig(
            addressModeU = AddressMode.CLAMP_TO_EDGE,
            addressModeV = AddressMode.CLAMP_TO_EDGE,
            lodBias = -0.25f,
        )

    public const val MIPS_MAX: Int = -1
  }

  /**
   * A value of zero or below counts as unset, so each source is tried only when positive. With the
   * defaults, 0.5 × 2064 gives 1032 px.
   */
  public fun calcLayoutWidthInPx(): Int {
    if (layoutWidthInPx > 0) {
      return layoutWidthInPx
    }
    if (layoutWidthInDp > 0) {
      return dpToPx(layoutWidthInDp)
    }
    return (fractionOfScreen * EYEBUFFER_WIDTH).toInt()
  }

  /**
   * With the defaults, the fallback takes 1032 px × 0.75 / 1 and gives 774 px.
   */
  public fun calcLayoutHeightInPx(): Int {
    if (layoutHeightInPx > 0) {
      return layoutHeightInPx
    }
    if (layoutHeightInDp > 0) {
      return dpToPx(layoutHeightInDp)
    }
    return (calcLayoutWidthInPx() * height / width).toInt()
  }

  public fun calcDPI(): Int = layoutDpi

  /**
   * Uses 160 dp per inch, truncating toward zero: at the default 288 dpi, 100 dp gives 180 px.
   */
  public fun dpToPx(dp: Float): Int = (dp * calcDPI() / 160f).toInt()
}
