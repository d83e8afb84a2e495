/*
 * Enumerates two playback states: playing or paused.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class PlaybackState() {
  PLAYING, PAUSED
}
