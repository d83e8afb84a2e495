package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip
import kotlin.jvm.JvmStatic

/**
 * MRUKNativeEnvironmentRaycasterStatus defines the basic status of an environment raycaster.
 */
@DoNotStrip
public enum class MRUKNativeEnvironmentRaycasterStatus(public val code: Int) {
  /**
   * The environment raycaster is stopped, or does not yet exist.
   */
  STOPPED(0),

  /**
   * The environment raycaster is in the process of being created.
   */
  CREATING(1),

  /**
   * The environment raycaster is ready to be used.
   */
  READY(2)
  ;

  public companion object {
    /**
     * Codes run 0 to 2; findByValue throws NullPointerException for any other code because it
     * forces the map lookup with !!.
     */
    private val types: Map<Int, MRUKNativeEnvironmentRaycasterStatus> = values().associateBy { it.code }

    /**
     * Find by value
     */
    @JvmStatic public fun findByValue(code: Int): MRUKNativeEnvironmentRaycasterStatus = types[code]!!
  }
}
