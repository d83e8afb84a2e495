/*
 * Enumerates three audio pause modes, with no native value attached.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
public enum class AudioPauseMode {
  ACTIVITY_FOCUS,
  OPENXR_FOCUS,
  MANUAL
}
