/*
 * Wraps a HitInfo and DataModel as an EventArgs named "buttonclick"; the companion factory only
 * forwards its arguments to the constructor.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

/**
 * Captures that the button was clicked
 */
class ButtonClickEventArgs(val hitInfo: HitInfo, dataModel: DataModel) :
    EventArgs(EVENT_NAME, dataModel) {
  companion object {
    const val EVENT_NAME = "buttonclick"

    fun fromHitInfo(hitInfo: HitInfo, dataModel: DataModel) = ButtonClickEventArgs(hitInfo, dataModel)
  }
}
