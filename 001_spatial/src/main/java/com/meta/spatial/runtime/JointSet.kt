package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.SpatialSDKExperimentalAPI

/** Joint set identifiers; [index] is the value passed to native code. */
@DoNotStrip
@SpatialSDKExperimentalAPI
enum class JointSet(val index: Int) {
  DEFAULT(0),
  /**
   * These values are passed to native code as they stand; don't renumber.
   */
  FULL_BODY(1000274000),
}
