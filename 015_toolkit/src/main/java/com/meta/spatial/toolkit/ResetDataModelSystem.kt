package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

/**
 * This system resets the data model each time it executes.
 */
internal class ResetDataModelSystem(val spatial: SpatialInterface) : SystemBase() {
  /**
   * Clears the data model on every execution, so nothing survives into the next run.
   */
  override fun execute() {
    spatial.dataModelReset()
  }
}
