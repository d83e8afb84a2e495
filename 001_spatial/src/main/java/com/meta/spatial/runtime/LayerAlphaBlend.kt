package com.meta.spatial.runtime

/**
 * The four classic blend factors. Final factors typically are `sourceFactor * input +
 * destinationFactor * accumulate` but this will depend on the details of the underlying render
 * backend.
 */
data class LayerAlphaBlend(
    val sourceFactorColor: BlendFactor,
    val destinationFactorColor: BlendFactor,
    val sourceFactorAlpha: BlendFactor,
    val destinationFactorAlpha: BlendFactor
)
