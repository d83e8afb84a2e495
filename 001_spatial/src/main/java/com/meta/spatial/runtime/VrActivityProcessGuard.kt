/*
 * Lets only one activity at a time hold the process-wide VR slot. acquire records the activity and
 * throws VrActivityDuplicateException if a different activity already holds the slot. release
 * clears the slot only when the holder calls it. Both methods are synchronized, so each check and
 * its update happen together.
 */
package com.meta.spatial.runtime

import android.app.Activity
import android.os.Process

public object VrActivityProcessGuard {
  @Volatile private var active: VrActivityProcessContext? = null
  @Volatile private var activeIdentity: Int? = null

  @Synchronized
  public fun acquire(activity: Activity) {
    val identity = System.identityHashCode(activity)
    val current =
        VrActivityProcessContext(
            pid = Process.myPid(),
            activity = activity::class.java.name,
            taskId = activity.taskId,
            isTaskRoot = activity.isTaskRoot,
            intentFlagsHex = "0x" + (activity.intent?.flags ?: 0).toString(16),
        )
    val existing = active
    // When the same activity acquires again, nothing is thrown; the recorded details are simply
    // refreshed.
    if (existing != null && activeIdentity != identity) {
      throw VrActivityDuplicateException(
          "Multiple VR activities in same process. existing=$existing current=$current",
      )
    }
    active = current
    activeIdentity = identity
  }

  @Synchronized
  public fun release(activity: Activity) {
    active ?: return
    val identity = System.identityHashCode(activity)
    // A release from any activity other than the holder is ignored, and the slot stays held.
    if (activeIdentity != identity) {
      return
    }
    active = null
    activeIdentity = null
  }
}
