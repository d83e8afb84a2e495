/*
 * Wraps a raw native error code and prints its NativeResult name when one matches.
 */
package com.meta.spatial.runtime

public class NativeResultException(public val errorCode: Int) : Exception() {
  override fun toString(): String {
    return "NativeResultException: ${errorCodeMap[errorCode] ?: errorCode}"
  }
}
