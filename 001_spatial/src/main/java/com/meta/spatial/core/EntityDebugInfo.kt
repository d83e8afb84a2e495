package com.meta.spatial.core

import android.os.SystemClock

/**
 * Global configuration for entity debug information capture. Provides infrastructure for entity
 * debug capture.
 */
object EntityDebugInfo {
  /**
   * When enabled, entity creation will capture the callstack for debugging purposes. When disabled,
   * debug info is not captured.
   *
   * Disabled by default.
   */
  @JvmStatic public var captureCreationCallstack: Boolean = false

  /**
   * When enabled, Entity.toString() will include the component names list. When disabled, only the
   * entity's string ID is included.
   *
   * Disabled by default.
   */
  @JvmStatic public var includeComponentsInToString: Boolean = false

  /** Internal: Captures debug info only if enabled. Returns null if disabled. */
  internal fun captureDebugInfoIfEnabled(): EntityCreationDebugInfo? {
    // When disabled, the stack walk is skipped entirely, and that walk is the expensive part.
    if (!captureCreationCallstack) {
      return null
    }
    return EntityCreationDebugInfo(
        callstack = captureCallstack(),
        creationTimeMs = SystemClock.elapsedRealtime(),
    )
  }

  private const val MAX_STACK_FRAMES = 15

  /**
   * Captures a clean callstack showing where the entity was created. Filters out EntityDebugInfo
   * and Entity construction frames to show only relevant call sites.
   */
  private fun captureCallstack(): String {
    // The Throwable is never thrown; it only takes a snapshot of the current thread's stack.
    val stack = Throwable().stackTrace
    // Matching uses exact class names. Entity frames other than constructors and companion calls
    // are kept, and renaming these classes would stop the filtering.
    val filteredFrames =
        stack.filterNot { frame ->
          frame.className == "com.meta.spatial.core.EntityDebugInfo" ||
              (frame.className == "com.meta.spatial.core.Entity" && frame.methodName == "<init>") ||
              frame.className == "com.meta.spatial.core.Entity\$Companion"
        }

    return buildString {
      appendLine("Entity created at:")
      // At most 15 frames are printed, numbered 0 to 14 after filtering.
      filteredFrames.take(MAX_STACK_FRAMES).forEachIndexed { index, frame ->
        appendLine(
            "  $index: ${frame.className}.${frame.methodName}(${frame.fileName ?: "Unknown"}:${frame.lineNumber})")
      }
      if (filteredFrames.size > MAX_STACK_FRAMES) {
        // For example, 20 filtered frames print 15 lines and then "... 5 more frames".
        appendLine("  ... ${filteredFrames.size - MAX_STACK_FRAMES} more frames")
      }
    }
  }
}
