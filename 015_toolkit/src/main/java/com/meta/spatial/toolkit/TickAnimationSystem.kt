/*
 * A system that advances animation by one tick each time it executes.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

class TickAnimationSystem(val spatial: SpatialInterface) : SystemBase() {
  override fun execute() {
    spatial.tickAnimation()
  }

  override fun getDependencies(): SystemDependencies? {
    // The first set names SceneUpdateTickTimeSystem and the second names TickTransformSystem.
    // These sets place this system's execution relative to those two systems.
    return SystemDependencies(mutableSetOf(SystemDependencyConfig(SceneUpdateTickTimeSystem::class)), mutableSetOf(SystemDependencyConfig(TickTransformSystem::class)))
  }
}
