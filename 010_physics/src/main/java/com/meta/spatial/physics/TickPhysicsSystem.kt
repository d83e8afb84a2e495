package com.meta.spatial.physics

import com.meta.spatial.core.SystemBase

/** Steps the native simulation and writes the moved bodies back, after the state update. */
class TickPhysicsSystem(val physicsBridge: PhysicsBridge) : SystemBase() {
  override fun execute() {
    physicsBridge.tickPhysics()
  }
}
