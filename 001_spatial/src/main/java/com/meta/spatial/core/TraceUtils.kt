/*
 * Wraps Android's Trace API so that sections, async sections and counters are emitted only in
 * debug builds or when forceEnabled is set. Synchronous sections nest per thread and must end in
 * reverse order. The inline trace and traceAsync helpers pair each begin with its end in a finally
 * block, so an exception thrown by the block still closes the section.
 */
package com.meta.spatial.core

import android.os.Trace

object TraceUtils {
  var forceEnabled: Boolean = false

  /**
   * Next async cookie. It starts at 1 because 0 is reserved to mean that no section was started.
   */
  var cookie = 1

  fun beginSection(sectionName: String) {
    if (BuildConfig.DEBUG || forceEnabled) {
      Trace.beginSection(sectionName)
    }
  }

  fun endSection() {
    if (BuildConfig.DEBUG || forceEnabled) {
      Trace.endSection()
    }
  }

  fun beginAsyncSection(sectionName: String): Int {
    if (BuildConfig.DEBUG || forceEnabled) {
      val cookie = this.cookie
      this.cookie++
      Trace.beginAsyncSection(sectionName, cookie)
      return cookie
    }
    // Returning 0 when tracing is off tells endAsyncSection to skip the matching end call.
    return 0
  }

  fun endAsyncSection(sectionName: String, id: Int) {
    if (id == 0) {
      return
    }
    if (BuildConfig.DEBUG || forceEnabled) {
      Trace.endAsyncSection(sectionName, id)
    }
  }

  inline fun trace(sectionName: String, block: () -> Unit) {
    beginSection(sectionName)
    try {
      block()
    } finally {
      endSection()
    }
  }

  inline fun traceAsync(sectionName: String, block: () -> Unit) {
    val cookie = beginAsyncSection(sectionName)
    try {
      block()
    } finally {
      endAsyncSection(sectionName, cookie)
    }
  }

  fun setCounter(counterName: String, counterValue: Long) {
    if (BuildConfig.DEBUG || forceEnabled) {
      Trace.setCounter(counterName, counterValue)
    }
  }
}
