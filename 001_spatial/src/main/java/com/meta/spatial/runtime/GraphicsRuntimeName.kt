/*
 * Names the graphics runtime reported as an integer: 0 maps to Horizon, 1 maps to MHE, and any
 * other value maps to Other.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.SpatialSDKExperimentalAPI

@DoNotStrip
@SpatialSDKExperimentalAPI
enum class GraphicsRuntimeName {
  Horizon,
  MHE,
  Other;

  companion object {
    fun fromValue(value: Int): GraphicsRuntimeName =
        when (value) {
          0 -> Horizon
          1 -> MHE
          else -> Other
        }
  }
}
