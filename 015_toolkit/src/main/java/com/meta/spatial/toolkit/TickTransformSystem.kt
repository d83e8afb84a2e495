/*
 * A system that ticks transforms on every execution, passing applyScale, which defaults to false.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class TickTransformSystem(val spatial: SpatialInterface) : SystemBase() {
  var applyScale = false

  override fun execute() {
    spatial.tickTransformSystem(applyScale)
  }
}
