/*
 * Selects which scene model version the native side uses, with lookup from its raw integer code.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip
import kotlin.jvm.JvmStatic

@DoNotStrip
public enum class MRUKNativeSceneModel(public val code: Int) {
  /**
   * V2 or Fallback V1
   */
  V2_FALLBACK_V1(0),

  /**
   * V1
   */
  V1(1),

  /**
   * V2
   */
  V2(2)
  ;

  public companion object {
    /**
     * An unmapped code such as 3 makes findByValue throw.
     */
    private val types: Map<Int, MRUKNativeSceneModel> = values().associateBy { it.code }

    /**
     * Find by value
     */
    @JvmStatic public fun findByValue(code: Int): MRUKNativeSceneModel = types[code]!!
  }
}
