// Stands in for the native physics library (libMetaSpatialSDKPhysics) behind PhysicsFeature,
// PhysicsBridge and UpdateCallbackEntitiesSystem. No physics engine: it keeps the bodies it is told
// to create (entity id -> shape), the gravity, the debug-line flag and the tick counts, and reports
// the collisions a test queues with reportCollision (once, on the next frame).
package com.meta.spatial.stubs.engine

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object PhysicsStore {
  var initialized = false
  var gravity = floatArrayOf(0f, 0f, 0f)
  var debugLines = false
  val bodies = LinkedHashMap<Long, String>()
  var stateTicks = 0
  var physicsTicks = 0
  var activations = 0
  private val collisionIds = mutableListOf<Long>()
  private val collisionValues = mutableListOf<Float>()

  /** Queues a collision between entities a and b for the next frame. */
  fun reportCollision(a: Long, b: Long, position: FloatArray, normal: FloatArray, impulse: Float) {
    collisionIds += listOf(a, b)
    collisionValues += position.toList() + normal.toList() + impulse
  }

  fun takeCollisionIds(): LongArray = collisionIds.toLongArray().also { collisionIds.clear() }

  fun takeCollisionValues(): FloatArray =
      collisionValues.toFloatArray().also { collisionValues.clear() }

  fun reset() {
    initialized = false
    gravity = floatArrayOf(0f, 0f, 0f)
    debugLines = false
    bodies.clear()
    stateTicks = 0
    physicsTicks = 0
    activations = 0
    collisionIds.clear()
    collisionValues.clear()
  }
}

@Implements(className = "com.meta.spatial.physics.PhysicsFeature", isInAndroidSdk = false)
class ShadowPhysicsFeature {
  @Implementation
  fun nativeInit(h: Long) {
    // A new physics world: no bodies, ticks or pending collisions yet.
    PhysicsStore.reset()
    PhysicsStore.initialized = true
  }
}

@Implements(className = "com.meta.spatial.physics.PhysicsBridge", isInAndroidSdk = false)
class ShadowPhysicsBridge {
  @Implementation
  fun nativeTickUpdatePhysicsState(appPtr: Long, dmPtr: Long) {
    PhysicsStore.stateTicks++
  }

  @Implementation
  fun nativeTickPhysics(appPtr: Long, dmPtr: Long) {
    PhysicsStore.physicsTicks++
  }

  @Implementation
  fun nativeEnablePhysicsDebugLines(appPtr: Long, enabled: Boolean) {
    PhysicsStore.debugLines = enabled
  }

  @Implementation
  fun nativeDeletePhysics(appPtr: Long, id: Long) {
    PhysicsStore.bodies.remove(id)
  }

  @Implementation
  fun nativeSetGravity(appPtr: Long, x: Float, y: Float, z: Float) {
    PhysicsStore.gravity = floatArrayOf(x, y, z)
  }

  @Implementation
  fun nativeCreatePhysicsObject(appPtr: Long, dmPtr: Long, id: Long, shape: String) {
    PhysicsStore.bodies[id] = shape
  }

  @Implementation
  fun nativePotentiallyActivatePhysicsBodies(appPtr: Long) {
    PhysicsStore.activations++
  }
}

@Implements(
    className = "com.meta.spatial.physics.UpdateCallbackEntitiesSystem", isInAndroidSdk = false)
class ShadowUpdateCallbackEntitiesSystem {
  @Implementation
  fun nativeGetCollisionEntityIds(appPtr: Long): LongArray = PhysicsStore.takeCollisionIds()

  @Implementation
  fun nativeGetCollisionValues(appPtr: Long): FloatArray = PhysicsStore.takeCollisionValues()
}
