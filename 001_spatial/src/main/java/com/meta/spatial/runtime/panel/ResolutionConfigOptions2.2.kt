/*
 * Extension functions on PanelConfigOptions2 that read and set its resolution settings. The getter
 * looks up the stored ResolutionConfigOptions2 by class, and both setters pass a new
 * ResolutionConfigOptions2Element to then, one merging only the given arguments into the stored
 * values.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.resolution(
    heightInPx: Int? = null,
    widthInPx: Int? = null,
    heightInDp: Float? = null,
    widthInDp: Float? = null,
    dpi: Int? = null,
    ratio: Float? = null,
    fractionOfScreen: Float? = null
): PanelConfigOptions2 {
    // keep the existing value for any dimension that is not given, do NOT override everything
    val o = resolution() ?: ResolutionConfigOptions2()
    // A null argument means "keep the stored value", so a field cannot be reset to null here:
    // resolution(dpi = 320) on options holding heightInPx = 1080 yields height 1080 and dpi 320.
    return then(
        ResolutionConfigOptions2Element(
            heightInPx = heightInPx ?: o.heightInPx_,
            widthInPx = widthInPx ?: o.widthInPx_,
            heightInDp = heightInDp ?: o.heightInDp,
            widthInDp = widthInDp ?: o.widthInDp,
            dpi = dpi ?: o.dpi,
            ratio = ratio ?: o.ratio,
            fractionOfScreen = fractionOfScreen ?: o.fractionOfScreen
        )
    )
}

@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.resolution(node: ResolutionConfigOptions2): PanelConfigOptions2 {
    // Every field of node is copied as is, nulls included, with no fallback to the stored values.
    return then(
        ResolutionConfigOptions2Element(
            heightInPx = node.heightInPx_,
            widthInPx = node.widthInPx_,
            heightInDp = node.heightInDp,
            widthInDp = node.widthInDp,
            dpi = node.dpi,
            ratio = node.ratio,
            fractionOfScreen = node.fractionOfScreen
        )
    )
}

/**
 * Returns null when no resolution entry is stored; the merging overload then falls back to a fresh
 * ResolutionConfigOptions2().
 */
@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.resolution(): ResolutionConfigOptions2? =
    this[ResolutionConfigOptions2::class.java]
