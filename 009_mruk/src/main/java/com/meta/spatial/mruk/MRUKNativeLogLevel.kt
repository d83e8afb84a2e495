/*
 * Enumerates native log severities, DEBUG (0) through ERROR (3), with lookup from a raw code.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip
import kotlin.jvm.JvmStatic

@DoNotStrip
public enum class MRUKNativeLogLevel(public val code: Int) {
  DEBUG(0),

  INFO(1),

  WARN(2),

  ERROR(3)
  ;

  public companion object {
    /**
     * Codes missing here, such as 4, make findByValue throw.
     */
    private val types: Map<Int, MRUKNativeLogLevel> = values().associateBy { it.code }

    /**
     * Find by value
     */
    @JvmStatic public fun findByValue(code: Int): MRUKNativeLogLevel = types[code]!!
  }
}
