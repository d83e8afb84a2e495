/*
 * Defines the four playback modes for a blended animation.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class BlendedPlaybackType {
    LOOP,
    CLAMP,
    BOUNCE,
    REVERSE_LOOP,
}
