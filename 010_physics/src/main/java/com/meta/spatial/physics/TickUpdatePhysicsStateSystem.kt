package com.meta.spatial.physics

import com.meta.spatial.core.SystemBase

/** Pushes the data model's Physics and Transform changes into the native world each frame. */
class TickUpdatePhysicsStateSystem(val physicsBridge: PhysicsBridge) : SystemBase() {
  override fun execute() {
    physicsBridge.tickUpdatePhysicsState()
  }
}
