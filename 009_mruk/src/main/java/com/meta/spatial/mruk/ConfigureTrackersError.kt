/*
 * Maps a failed stage to ERROR_CREATE, whether or not it wraps a native result error.
 */
package com.meta.spatial.mruk

import java.util.concurrent.CompletionException
import java.util.function.Function

internal object ConfigureTrackersError : Function<Throwable, MRUKStartTrackerResult> {
  override fun apply(ex: Throwable): MRUKStartTrackerResult {
    return if (
        ex is CompletionException &&
            ex.cause is MRUKNativeResultException
    ) {
      // Every native error code reaches the else branch, so this also returns ERROR_CREATE.
      when ((ex.cause as MRUKNativeResultException).errorCode) {
        else -> MRUKStartTrackerResult.ERROR_CREATE
      }
    } else {
      MRUKStartTrackerResult.ERROR_CREATE
    }
  }
}
