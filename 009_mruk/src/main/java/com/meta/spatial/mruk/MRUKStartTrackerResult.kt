package com.meta.spatial.mruk

/** Result codes for `startTracker`. */
enum class MRUKStartTrackerResult {
  /* The tracker was successfully created and is running */
  SUCCESS,

  /* The tracker was failed to be created or is not running. */
  ERROR_CREATE
}
