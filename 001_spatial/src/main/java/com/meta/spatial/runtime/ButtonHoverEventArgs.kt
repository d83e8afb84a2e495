package com.meta.spatial.runtime

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

/**
 * An event raised when a hover starts or ends on a button.
 */
class ButtonHoverEventArgs(val isStart: Boolean, dataModel: DataModel) :
    EventArgs(EVENT_NAME, dataModel) {
  companion object {
    const val EVENT_NAME = "hover"

    /**
     * Despite its name, this takes no HitInfo; the event carries only isStart.
     */
    fun fromHitInfo(isStart: Boolean, dataModel: DataModel) = ButtonHoverEventArgs(isStart, dataModel)
  }
}
