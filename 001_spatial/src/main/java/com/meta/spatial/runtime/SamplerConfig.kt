/*
 * Holds texture sampler settings: min, mag and mipmap filtering, U/V addressing and LOD bias,
 * defaulting to linear and repeat.
 */
package com.meta.spatial.runtime

data class SamplerConfig(
    val minFilter: Filter = Filter.LINEAR,
    val magFilter: Filter = Filter.LINEAR,
    val mipmapMode: Filter = Filter.LINEAR,
    val addressModeU: AddressMode = AddressMode.REPEAT,
    val addressModeV: AddressMode = AddressMode.REPEAT,
    val lodBias: Float = 0.0f,
)
