package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip
import kotlin.jvm.JvmStatic

@DoNotStrip
public enum class MRUKNativeMarkerPayloadType(public val code: Int) {
  /**
   * The payload type could not be set or inferred.
   */
  NONE(0),

  /**
   * The payload is not a valid QR code payload.
   */
  INVALID_QRCODE(1),

  /**
   * The payload is a string QR code payload.
   */
  STRING_QRCODE(2),

  /**
   * The payload is a binary QR code payload.
   */
  BINARY_QRCODE(3)
  ;

  public companion object {
    private val types: Map<Int, MRUKNativeMarkerPayloadType> = values().associateBy { it.code }

    /**
     * An unknown code throws NullPointerException here rather than mapping to NONE, which means
     * only that no type was set.
     */
    @JvmStatic public fun findByValue(code: Int): MRUKNativeMarkerPayloadType = types[code]!!
  }
}
