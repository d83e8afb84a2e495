/*
 * Bit-flag codes for surface kinds, with a reverse lookup from a code to its constant.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
public enum class MRUKNativeSurfaceType(public val code: Int) {
  NONE(0),
  PLANE(1 shl 0),
  VOLUME(1 shl 1),
  MESH(1 shl 2),
  ALL(0x7);

  public companion object {
    private val types: Map<Int, MRUKNativeSurfaceType> = values().associateBy {
      it.code
    }

    @JvmStatic
    public fun findByValue(code: Int): MRUKNativeSurfaceType = types[code]!!
  }
}
