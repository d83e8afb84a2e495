package com.meta.spatial.runtime

import android.os.Handler
import android.os.Looper
import android.util.Log

/** Utility for scheduling cleanup operations on the main thread. */
object MainThreadCleanup {
  private const val TAG = "MainThreadCleanup"
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Posts a cleanup to the main thread, logging any exception it throws.
   *
   * @param obj The object to clean up
   * @param cleanup Lambda that performs the cleanup on the object
   */
  fun <T : Any> scheduleCleanup(obj: T, cleanup: (T) -> Unit) {
    // Name and identity hash are captured now, so the log line identifies the object without
    // calling its hashCode override.
    val className = obj::class.simpleName ?: "Unknown"
    val hashCode = System.identityHashCode(obj)

    // Cleanup always runs later on the main looper, even when called from the main thread.
    mainHandler.post {
      try {
        cleanup(obj)
      } catch (e: Exception) {
        Log.e(TAG, "Cleanup failed for $className@$hashCode: ${e.message}", e)
      }
    }
  }
}
