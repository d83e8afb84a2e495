/*
 * Enumerates four playback modes: loop, clamp, bounce and reverse loop.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class PlaybackType() {
  LOOP, CLAMP, BOUNCE, REVERSE_LOOP
}
