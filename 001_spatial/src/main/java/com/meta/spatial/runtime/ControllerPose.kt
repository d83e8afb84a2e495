/*
 * Pairs a controller Pose with a flags bitmask that says whether location and orientation are
 * valid and tracked. The constants are single bits joined with or, so ValidBits is 0x5 and
 * TrackedBits is 0xA.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SpatialSDKExperimentalAPI

@DoNotStrip
@SpatialSDKExperimentalAPI
public data class ControllerPose @DoNotStrip public constructor(val pose: Pose, val flags: Int) {
  public companion object {
    @DoNotStrip public const val LocationValidBit: Int = 0x1

    @DoNotStrip public const val LocationTrackedBit: Int = 0x2

    @DoNotStrip public const val OrientationValidBit: Int = 0x4

    @DoNotStrip public const val OrientationTrackedBit: Int = 0x8

    @DoNotStrip public const val ValidBits: Int = LocationValidBit or OrientationValidBit

    @DoNotStrip
    public const val TrackedBits: Int = LocationTrackedBit or OrientationTrackedBit
  }
}
