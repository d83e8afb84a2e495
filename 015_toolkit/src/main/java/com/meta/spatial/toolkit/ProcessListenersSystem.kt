package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

/** This system processes all registered listeners of the data model each time it executes. */
internal class ProcessListenersSystem(val spatial: SpatialInterface) : SystemBase() {
  /**
   * Listeners are processed on every execute call, with no change check.
   */
  override fun execute() {
    spatial.dataModel.processListeners()
  }
}
