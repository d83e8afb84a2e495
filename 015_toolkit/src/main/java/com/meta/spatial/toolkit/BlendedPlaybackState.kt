/*
 * Defines whether a blended animation is playing or paused.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class BlendedPlaybackState {
    PLAYING,
    PAUSED,
}
