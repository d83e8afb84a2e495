/*
 * Keeps named start/end elapsedRealtime pairs in one shared map; startTiming must precede
 * endTiming for a key.
 */
package com.meta.spatial.toolkit

import android.os.SystemClock

object PerfLogger {

  var timings = HashMap<String, Pair<Long, Long>>()

  fun startTiming(beingTimed: String) {
    val startTime = SystemClock.elapsedRealtime()
    // End stays 0 until endTiming.
    timings[beingTimed] = Pair(startTime, 0L)
  }

  fun endTiming(beingTimed: String) {
    val endTime = SystemClock.elapsedRealtime()
    val oldPair = timings.get(beingTimed)
    // Ending an unstarted key does nothing.
    if (oldPair != null) {
      val newPair = oldPair.copy(second = endTime)
      timings.put(beingTimed, newPair)
    }
  }
}
