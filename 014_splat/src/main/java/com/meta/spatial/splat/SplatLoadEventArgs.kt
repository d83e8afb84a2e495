package com.meta.spatial.splat

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

/**
 * EventArgs for splat loading completion events.
 *
 * This event is fired when a splat loading operation completes, either successfully or with an
 * error.
 */
class SplatLoadEventArgs(
    val success: Boolean,
    val errorMessage: String? = null,
    dataModel: DataModel
) : EventArgs(EVENT_NAME, dataModel) {
  companion object {
    /**
     * Listeners select this event by this name, so it must stay stable.
     */
    const val EVENT_NAME = "SplatLoadComplete"

    /** Creates a successful load event args. */
    fun success(dataModel: DataModel): SplatLoadEventArgs {
      // errorMessage stays null on success.
      return SplatLoadEventArgs(success = true, dataModel = dataModel)
    }

    /** Creates a failed load event args with an error message. */
    fun failure(errorMessage: String, dataModel: DataModel): SplatLoadEventArgs {
      // Through these factories, a non-null errorMessage always comes with success set to false.
      return SplatLoadEventArgs(success = false, errorMessage = errorMessage, dataModel = dataModel)
    }
  }
}
