package com.meta.spatial.core

import android.os.SystemClock

/**
 * Debug information captured when an entity is created. Only populated when debug mode is enabled
 * via [EntityDebugInfo.captureCreationCallstack].
 *
 * @property callstack The formatted callstack at entity creation time, or null if not captured
 * @property creationTimeMs SystemClock.elapsedRealtime() value at creation time
 */
public data class EntityCreationDebugInfo(
    val callstack: String?,
    val creationTimeMs: Long,
) {
  /**
   * Returns how long the entity has been alive as of now.
   * Uses SystemClock.elapsedRealtime() which continues to advance during device sleep.
   */
  val timeAliveMs: Long
    get() = SystemClock.elapsedRealtime() - creationTimeMs

  /**
   * Returns a formatted string showing how long the entity has been alive, e.g., "5.234s"
   */
  fun formatTimeAlive(): String {
    // Dividing by 1000.0 keeps the milliseconds, e.g. 5234 ms gives "5.234s". format uses the
    // default locale, so the decimal separator may be a comma.
    val seconds = timeAliveMs / 1000.0
    return "%.3fs".format(seconds)
  }
}
