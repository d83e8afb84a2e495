package com.meta.spatial.physics

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3

/**
 * Delivers the collisions the native physics world reported since the last frame to the entities
 * involved, as [PhysicsCollisionCallbackEventArgs] events named
 * [PhysicsCollisionCallbackEventArgs.EVENT_NAME]. Each of the two entities gets the other as
 * collidedEntity.
 */
@DoNotStripNative
class UpdateCallbackEntitiesSystem(val appPtr: Long) : SystemBase() {

  /** Entity id pairs (a, b), one pair per collision. */
  private external fun nativeGetCollisionEntityIds(appPtr: Long): LongArray

  /** Position xyz, normal xyz and impulse, seven values per collision. */
  private external fun nativeGetCollisionValues(appPtr: Long): FloatArray

  override fun execute() {
    val ids = nativeGetCollisionEntityIds(appPtr)
    if (ids.isEmpty()) {
      return
    }
    val values = nativeGetCollisionValues(appPtr)
    val dataModel = EntityContext.getDataModel()!!
    for (i in 0 until ids.size / 2) {
      val a = Entity(dataModel, ids[2 * i])
      val b = Entity(dataModel, ids[2 * i + 1])
      val v = 7 * i
      val position = Vector3(values[v], values[v + 1], values[v + 2])
      val normal = Vector3(values[v + 3], values[v + 4], values[v + 5])
      val impulse = values[v + 6]
      dataModel.sendEvent(
          a,
          PhysicsCollisionCallbackEventArgs.EVENT_NAME,
          PhysicsCollisionCallbackEventArgs(b, position, normal, impulse, dataModel))
      dataModel.sendEvent(
          b,
          PhysicsCollisionCallbackEventArgs.EVENT_NAME,
          PhysicsCollisionCallbackEventArgs(a, position, normal, impulse, dataModel))
    }
  }
}
