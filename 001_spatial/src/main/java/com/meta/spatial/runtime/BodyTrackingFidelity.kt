package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.SpatialSDKExperimentalAPI

/** Choices for the body tracking fidelity. */
@DoNotStrip
@SpatialSDKExperimentalAPI
public enum class BodyTrackingFidelity(public val index: Int) {
  /**
   * Indices start at 1, so index is ordinal plus one.
   */
  LOW(1),
  HIGH(2),
}
