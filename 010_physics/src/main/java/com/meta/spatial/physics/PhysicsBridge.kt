/*
 * Forwards each physics call to native code through JNI. Every call passes the app pointer from
 * the SpatialInterface, and the tick and creation calls also pass the data model handle. The class
 * keeps no state of its own apart from that interface.
 */
package com.meta.spatial.physics

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialInterface

/** This class is used to communicate with the native CPP physics library. */
@DoNotStripNative
class PhysicsBridge(val spatial: SpatialInterface) {

  private external fun nativeTickUpdatePhysicsState(appPtr: Long, dmPtr: Long)

  private external fun nativeTickPhysics(appPtr: Long, dmPtr: Long)

  private external fun nativeEnablePhysicsDebugLines(appPtr: Long, enabled: Boolean)

  private external fun nativeDeletePhysics(appPtr: Long, id: Long)

  private external fun nativeSetGravity(appPtr: Long, x: Float, y: Float, z: Float)

  private external fun nativeCreatePhysicsObject(appPtr: Long, dmPtr: Long, id: Long, shape: String)

  private external fun nativePotentiallyActivatePhysicsBodies(appPtr: Long)

  fun tickUpdatePhysicsState() {
    nativeTickUpdatePhysicsState(spatial.appPtr_, spatial.dataModel.handle)
  }

  fun tickPhysics() {
    nativeTickPhysics(spatial.appPtr_, spatial.dataModel.handle)
  }

  fun enablePhysicsDebugLines(enabled: Boolean) {
    nativeEnablePhysicsDebugLines(spatial.appPtr_, enabled)
  }

  fun deletePhysics(entity: Entity) {
    // Only the entity id crosses into native code. createPhysicsObject passes the same id, which
    // is what ties a deletion to the object made for that entity.
    nativeDeletePhysics(spatial.appPtr_, entity.id)
  }

  fun setGravity(x: Float, y: Float, z: Float) {
    nativeSetGravity(spatial.appPtr_, x, y, z)
  }

  fun createPhysicsObject(entity: Entity, shape: String) {
    // PhysicsCreationSystem passes a local file name as the shape: either the shape string itself
    // or a file downloaded for an http or https URL.
    nativeCreatePhysicsObject(spatial.appPtr_, spatial.dataModel.handle, entity.id, shape)
  }

  // Only call this function if you need to wake up the physics engine.
  fun potentiallyActivatePhysicsBodies() {
    nativePotentiallyActivatePhysicsBodies(spatial.appPtr_)
  }
}
