package com.meta.spatial.runtime

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

/**
 * An event raised as a hover moves over a button.
 */
class ButtonHoverMoveEventArgs(val hitInfo: HitInfo, dataModel: DataModel) :
    EventArgs(EVENT_NAME, dataModel) {
  companion object {
    /**
     * This differs from "hover", so moves are named apart from hover start and end.
     */
    const val EVENT_NAME = "hover_move"

    fun fromHitInfo(hitInfo: HitInfo, dataModel: DataModel) = ButtonHoverMoveEventArgs(hitInfo, dataModel)
  }
}
