/*
 * Turns a failed device-load stage into an MRUKLoadDeviceResult by unwrapping a
 * CompletionException and matching the native error code it carries.
 */
package com.meta.spatial.mruk

import android.util.Log
import java.util.concurrent.CompletionException
import java.util.function.Function

internal object LoadDeviceError : Function<Throwable, MRUKLoadDeviceResult> {
  override fun apply(ex: Throwable): MRUKLoadDeviceResult {
    // Only a CompletionException whose cause is MRUKNativeResultException carries a code; any
    // other throwable becomes ERROR_UNKNOWN without logging.
    return if (
        ex is CompletionException &&
            ex.cause is MRUKNativeResultException
    ) {
      val errorCode = (ex.cause as MRUKNativeResultException).errorCode
      // Codes are compared with MRUKNativeResult ordinals, so the native integer must equal the
      // enum position, and reordering that enum changes the mapping; a code equal to
      // ERROR_TOO_DARK.ordinal yields ERROR_TOO_DARK.
      when (errorCode) {
        MRUKNativeResult.ERROR_NO_ROOMS_FOUND.ordinal ->
            MRUKLoadDeviceResult.ERROR_NO_ROOMS_FOUND
        MRUKNativeResult.ERROR_INSUFFICIENT_RESOURCES.ordinal ->
            MRUKLoadDeviceResult.ERROR_INSUFFICIENT_RESOURCES
        MRUKNativeResult.ERROR_STORAGE_AT_CAPACITY.ordinal ->
            MRUKLoadDeviceResult.ERROR_STORAGE_AT_CAPACITY
        MRUKNativeResult.ERROR_INSUFFICIENT_VIEW.ordinal ->
            MRUKLoadDeviceResult.ERROR_INSUFFICIENT_VIEW
        MRUKNativeResult.ERROR_PERMISSION_INSUFFICIENT.ordinal ->
            MRUKLoadDeviceResult.ERROR_PERMISSION_INSUFFICIENT
        MRUKNativeResult.ERROR_RATE_LIMITED.ordinal -> MRUKLoadDeviceResult.ERROR_RATE_LIMITED
        MRUKNativeResult.ERROR_TOO_DARK.ordinal -> MRUKLoadDeviceResult.ERROR_TOO_DARK
        MRUKNativeResult.ERROR_TOO_BRIGHT.ordinal -> MRUKLoadDeviceResult.ERROR_TOO_BRIGHT
        else -> {
          // A code with no matching entry is logged before ERROR_UNKNOWN is returned.
          Log.e("MRUK", "Unknown error code: ${(ex.cause as MRUKNativeResultException).errorCode}")
          MRUKLoadDeviceResult.ERROR_UNKNOWN
        }
      }
    } else {
      MRUKLoadDeviceResult.ERROR_UNKNOWN
    }
  }
}
