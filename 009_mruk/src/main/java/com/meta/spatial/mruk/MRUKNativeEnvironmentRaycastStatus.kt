package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip
import kotlin.jvm.JvmStatic

/**
 * MRUKNativeEnvironmentRaycastStatus defines the status of an environment raycast hit.
 */
@DoNotStrip
public enum class MRUKNativeEnvironmentRaycastStatus(public val code: Int) {
  /**
   * The raycast ran successfully and the ray hit a surface.
   */
  HIT(1),

  /**
   * The raycast ran successfully but no surface was hit.
   */
  NO_HIT(2),

  /**
   * The raycast ran successfully but the hit point is occluded.
   */
  HIT_POINT_OCCLUDED(3),

  /**
   * The raycast ran successfully but the hit point is outside of the field of view.
   */
  HIT_POINT_OUTSIDE_FOV(4),

  /**
   * The raycast ran successfully but the ray is occluded.
   */
  RAY_OCCLUDED(5),

  /**
   * The input ray orientation must be a unit quaternion but is invalid for this raycaster.
   */
  INVALID_ORIENTATION(6),

  /**
   * Max value of the status enum
   */
  MAX(Int.MAX_VALUE)
  /**
   * MAX uses Int.MAX_VALUE, so codes jump from 6 straight to it; findByValue(7) finds no entry.
   */
  ;

  public companion object {
    /**
     * Built once per class load. findByValue forces the lookup with !!, so an unlisted code throws
     * NullPointerException instead of returning null.
     */
    private val types: Map<Int, MRUKNativeEnvironmentRaycastStatus> = values().associateBy { it.code }

    /**
     * Find by value
     */
    @JvmStatic public fun findByValue(code: Int): MRUKNativeEnvironmentRaycastStatus = types[code]!!
  }
}
