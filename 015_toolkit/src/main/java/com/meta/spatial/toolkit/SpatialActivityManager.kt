package com.meta.spatial.toolkit

import java.lang.ref.WeakReference

/**
 * This is a singleton object that manages the current [AppSystemActivity]. It is used to create
 * main thread callbacks and interact with the current Activity.
 */
object SpatialActivityManager {
  /**
   * Held weakly so this singleton never keeps an activity alive; get() can return null.
   */
  var currentActivity: WeakReference<AppSystemActivity>? = null

  /** Returns the current activity; throws if there is none. */
  fun getAppSystemActivity(): AppSystemActivity = currentActivity?.get() as AppSystemActivity

  /**
   * Returns the current activity cast to [T], or null if there is none. Throws a
   * ClassCastException if it isn't a [T].
   */
  inline fun <reified T : AppSystemActivity> getVrActivity(): T? = currentActivity?.get() as T?

  /** Executes the runnable on the main thread with the current activity cast to [T]. */
  inline fun <reified T : AppSystemActivity> executeOnVrActivity(crossinline runnable: (T) -> Unit) {
    val vrActivity = currentActivity?.get() as T
    // Resolved once before posting, so the runnable gets this activity even if currentActivity
    // changes meanwhile.
    vrActivity.runOnMainThread { runnable(vrActivity) }
  }

  fun executeOnAppSystemActivity(runnable: (AppSystemActivity) -> Unit) {
    // Throws when no activity is set or it was collected.
    val activity = currentActivity?.get()!!
    activity.runOnMainThread { runnable(activity) }
  }
}
