/*
 * Integer codes for trackable kinds; findByValue throws NullPointerException for any code besides
 * 0, 1 or 2.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
public enum class MRUKNativeTrackableType(public val code: Int) {
  NONE(0),
  KEYBOARD(1),
  QRCODE(2);

  public companion object {
    private val types: Map<Int, MRUKNativeTrackableType> = values().associateBy {
      it.code
    }

    @JvmStatic
    public fun findByValue(code: Int): MRUKNativeTrackableType = types[code]!!
  }
}
