/*
 * Lists the kinds of audio handling that an AudioSessionId component's type attribute can hold.
 */
package com.meta.spatial.spatialaudio

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class AudioType {
  SOUNDFIELD,
  AMBISONIC_ORDER_1,
  AMBISONIC_ORDER_2,
  AMBISONIC_ORDER_3,
  MONO,
  STEREO
}
