/*
 * Light kinds, each carrying the integer id passed to native code as the light type.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative

@DoNotStripNative
enum class SceneLightType(val id: Int) {
  Point(0),
  Spot(1),
}
