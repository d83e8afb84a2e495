package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

/** A [SystemBase] that advances the scene's update tick time each time it executes. */
internal class SceneUpdateTickTimeSystem(val spatial: SpatialInterface) : SystemBase() {

  /**
   * Holds no state. Each execute forwards straight to spatial.
   */
  public override fun execute() {
    spatial.sceneUpdateTickTime()
  }
}
