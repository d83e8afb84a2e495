package com.meta.spatial.debugtools

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * CrashMonitor intercepts uncaught exceptions and logs crash-related information.
 * Captures stack traces and other diagnostic information for debugging.
 *
 * Installation in Application.onCreate():
 * ```kotlin
 * CrashMonitor.install(applicationContext.packageName)
 * ```
 */
object CrashMonitor {
  private const val TAG = "CrashMonitor"
  private var uncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null
  private val crashHistory = mutableListOf<CrashInfo>()

  /**
   * Information about a captured crash
   */
  data class CrashInfo(
      val timestamp: Long,
      val exceptionType: String,
      val message: String,
      val stackTrace: List<String>,
      val threadName: String,
  ) {
    fun toJson(): JSONObject {
      return JSONObject().apply {
        put("timestamp", timestamp)
        put("exception_type", exceptionType)
        put("message", message)
        put("thread_name", threadName)
        put("stack_trace", JSONArray().apply { stackTrace.forEach { put(it) } })
      }
    }
  }

  /**
   * Installs the crash monitor for the given package.
   * All uncaught exceptions in this process will be captured.
   *
   * @param packageName The application package name, used in the log message
   */
  fun install(packageName: String) {
    uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
      val crashInfo = captureCrash(thread, exception)
      crashHistory.add(crashInfo)

      Log.e(TAG, "Crash captured: ${crashInfo.exceptionType} - ${crashInfo.message}")
      Log.e(TAG, "Stack trace:\n${crashInfo.stackTrace.joinToString("\n")}")

      // Call the original handler
      uncaughtExceptionHandler?.uncaughtException(thread, exception)
    }

    Log.i(TAG, "Crash monitor installed for $packageName")
  }

  /**
   * Uninstalls the crash monitor and restores the previous handler
   */
  fun uninstall() {
    uncaughtExceptionHandler?.let { Thread.setDefaultUncaughtExceptionHandler(it) }
    uncaughtExceptionHandler = null
    Log.i(TAG, "Crash monitor uninstalled")
  }

  /**
   * Captures crash information from a thread and exception
   */
  private fun captureCrash(thread: Thread, exception: Throwable): CrashInfo {
    val stackTraceLines = mutableListOf<String>()
    stackTraceLines.add(exception.toString())

    var currentException: Throwable? = exception
    while (currentException != null) {
      for (element in currentException.stackTrace) {
        stackTraceLines.add("  at $element")
      }
      currentException = currentException.cause
      if (currentException != null) {
        stackTraceLines.add("Caused by: $currentException")
      }
    }

    return CrashInfo(
        timestamp = System.currentTimeMillis(),
        exceptionType = exception.javaClass.simpleName,
        message = exception.message ?: "No message",
        stackTrace = stackTraceLines,
        threadName = thread.name,
    )
  }

  /**
   * Returns the list of captured crashes in this session
   */
  fun getCrashHistory(): List<CrashInfo> = crashHistory.toList()

  /**
   * Returns the first captured crash, or null if no crashes occurred
   */
  fun getFirstCrash(): CrashInfo? = crashHistory.firstOrNull()

  /**
   * Returns the most recent crash, or null if no crashes occurred
   */
  fun getLastCrash(): CrashInfo? = crashHistory.lastOrNull()

  /**
   * Clears the crash history
   */
  fun clearHistory() {
    crashHistory.clear()
  }

  /**
   * Generates a JSON report of all captured crashes
   */
  fun exportCrashReport(): JSONObject {
    return JSONObject().apply {
      put("crash_count", crashHistory.size)
      put("crashes", JSONArray().apply { crashHistory.forEach { put(it.toJson()) } })
    }
  }

  /**
   * Captures the current stack trace as a string list
   */
  fun captureCurrentStackTrace(): List<String> {
    return Thread.currentThread().stackTrace.map { it.toString() }
  }

  /**
   * Captures all thread stack traces
   */
  fun captureAllThreadStackTraces(): Map<String, List<String>> {
    val traces = mutableMapOf<String, List<String>>()
    for ((thread, stackTrace) in Thread.getAllStackTraces()) {
      traces[thread.name] = stackTrace.map { it.toString() }
    }
    return traces
  }
}
