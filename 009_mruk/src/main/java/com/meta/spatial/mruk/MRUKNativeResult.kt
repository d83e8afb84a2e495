package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip
import kotlin.jvm.JvmStatic

/**
 * MRUKNativeResult is used to return a success or error reason from the native MRUK interface.
 */
@DoNotStrip
public enum class MRUKNativeResult(public val code: Int) {
  /**
   * The operation was successful.
   */
  SUCCESS(0),

  /**
   * One or more of the operation's arguments are invalid.
   */
  ERROR_INVALID_ARGS(1),

  /**
   * An unknown error has occurred.
   */
  ERROR_UNKNOWN(2),

  /**
   * An internal error has occurred.
   */
  ERROR_INTERNAL(3),

  /**
   * Discovery is currently ongoing and cannot be interrupted.
   */
  ERROR_DISCOVERY_ONGOING(4),

  /**
   * The JSON string cannot be parsed as valid MRUK JSON data.
   */
  ERROR_INVALID_JSON(5),

  /**
   * Discovery completed without returning any rooms.
   */
  ERROR_NO_ROOMS_FOUND(6),

  /**
   * There are insufficient resources to complete the request.
   */
  ERROR_INSUFFICIENT_RESOURCES(7),

  /**
   * The requested operation cannot be performed because the current scene is already at its
   * storage capacity.
   */
  ERROR_STORAGE_AT_CAPACITY(8),

  /**
   * The operation cannot be completed because the user has not performed the necessary scanning
   * step.
   */
  ERROR_INSUFFICIENT_VIEW(9),

  /**
   * Necessary scene permissions are not enabled.
   */
  ERROR_PERMISSION_INSUFFICIENT(10),

  /**
   * The request was rate limited.
   */
  ERROR_RATE_LIMITED(11),

  /**
   * Too dark to scan space.
   */
  ERROR_TOO_DARK(12),

  /**
   * Too bright to scan space.
   */
  ERROR_TOO_BRIGHT(13),

  /**
   * Scene model required to proceed, but not ready yet.
   */
  ERROR_NOT_READY(14),

  /**
   * Requested scene feature not supported.
   */
  ERROR_UNSUPPORTED(15)
  ;

  public companion object {
    /**
     * SUCCESS is the only code 0, and every nonzero code is an error. findByValue throws
     * NullPointerException for codes outside 0 to 15. MRUKNativeResultException calls it while
     * building its message, so constructing that exception with such a code throws the
     * NullPointerException instead.
     */
    private val types: Map<Int, MRUKNativeResult> = values().associateBy { it.code }

    /**
     * Find by value
     */
    @JvmStatic public fun findByValue(code: Int): MRUKNativeResult = types[code]!!
  }
}
