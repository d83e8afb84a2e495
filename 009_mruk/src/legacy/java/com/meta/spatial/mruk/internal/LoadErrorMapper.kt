/*
 * Converts a failure from an asynchronous device load into a load result code. Only a
 * CompletionException whose cause is an MRUKNativeResultException is inspected. Its integer error
 * code is compared against MRUKNativeResult ordinals and mapped to the MRUKLoadDeviceResult
 * constant with the same name. Any other throwable, or an unmatched code, yields ERROR_UNKNOWN,
 * and only the unmatched code is logged.
 */
package com.meta.spatial.mruk.internal

import android.util.Log
import com.meta.spatial.mruk.MRUKLoadDeviceResult
import com.meta.spatial.mruk.MRUKNativeResult
import com.meta.spatial.mruk.MRUKNativeResultException
import java.util.concurrent.CompletionException

internal object LoadErrorMapper : java.util.function.Function<Throwable, MRUKLoadDeviceResult> {
  override fun apply(ex: Throwable): MRUKLoadDeviceResult {

    // Map native error codes to load results; anything else is unknown
    if (ex is CompletionException && ex.cause is MRUKNativeResultException) {
      val cause = ex.cause as MRUKNativeResultException

      // Matching depends on errorCode equalling the enum ordinal, so reordering MRUKNativeResult
      // constants silently changes which result each code produces.
      return when (cause.errorCode) {
        MRUKNativeResult.ERROR_NO_ROOMS_FOUND.ordinal -> MRUKLoadDeviceResult.ERROR_NO_ROOMS_FOUND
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
          Log.e("MRUK", "Unknown error code: ${cause.errorCode}")
          MRUKLoadDeviceResult.ERROR_UNKNOWN
        }
      }
    }
    // Also reached when the native exception arrives unwrapped, since only the CompletionException
    // form is checked; nothing is logged on this path.
    return MRUKLoadDeviceResult.ERROR_UNKNOWN
  }
}
