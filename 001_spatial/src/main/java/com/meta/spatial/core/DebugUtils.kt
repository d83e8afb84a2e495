package com.meta.spatial.core

/**
 * Utility functions for debugging, testing, and crash injection purposes. These should only be used
 * for testing and debugging, not in production code.
 */
@DoNotStripNative
object DebugUtils {
  /**
   * Triggers a native crash for testing purposes.
   *
   * Warning: This will terminate the application immediately. Use only for testing/debugging.
   */
  @JvmStatic external fun nativeTriggerCrash()

  /**
   * Triggers a native crash for testing purposes by calling [nativeTriggerCrash].
   *
   * Warning: This will terminate the application immediately. Use only for testing/debugging.
   */
  fun triggerCrash() {
    // This call is not expected to return; code placed after it would not run once the process
    // terminates.
    nativeTriggerCrash()
  }
}
