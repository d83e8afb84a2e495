/*
 * A system that advances controller state through the spatial interface on every execution.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class TickControllerSystem(val spatial: SpatialInterface) : SystemBase() {

  override fun execute() {
    spatial.tickControllers()
  }
}
