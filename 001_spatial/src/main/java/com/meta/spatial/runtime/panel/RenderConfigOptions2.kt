package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.AddressMode
import com.meta.spatial.runtime.SamplerConfig

/** Holds options related to the SceneTexture that renders the panel. */
@SpatialSDKExperimentalAPI
public data class RenderConfigOptions2(
    /**
     * Mip levels to generate for the texture. -1 to generate all mip levels, 1 to disable mip
     * generation, N to generate at most N levels.
     */
    var mips: Int = 4,
    var samplerConfig: SamplerConfig = DEFAULT_PANEL_SAMPLER,
    /** Whether to use the SceneTexture even if not using any rotation. */
    var forceSceneTexture: Boolean = false,
    /** Filepath to a custom shader to use to render the panel texture. Leave empty to opt out. */
    var effectShader: String = "",
) : PanelConfigOptions2.Node() {
  public companion object {
    /**
     * Clamping U and V stops edge texels from wrapping around; the negative bias picks sharper mip
     * levels.
     */
    public val DEFAULT_PANEL_SAMPLER: SamplerConfig =
        SamplerConfig(
            addressModeU = AddressMode.CLAMP_TO_EDGE,
            addressModeV = AddressMode.CLAMP_TO_EDGE,
            lodBias = -0.25f,
        )

    /**
     * The same -1 documented for mips, meaning generate all levels.
     */
    public const val MIPS_MAX: Int = -1
  }
}
