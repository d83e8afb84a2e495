package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

/*
 * This system runs the main thread work items of the spatial interface.
 */
class RunMainThreadWorkItemsSystem(val spatial: SpatialInterface) : SystemBase() {
  /**
   * Called by the system manager on each execute pass.
   */
  override fun execute() {
    // Drains the queued work items each time this system executes.
    spatial.runMainThreadWorkItems()
  }
}
