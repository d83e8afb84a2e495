package com.meta.spatial.runtime

/**
 * Holds render settings; its only field is the initial render size scale.
 */
data class RenderConfiguration(
    /**
     * Suggests to the runtime what the SDK's initial render size scale should
     * be.
     *
     * Without this set, the SDK chooses scale 1.0f by default.
     */
    val suggestRenderSizeScale: Float = 1.0f
)
