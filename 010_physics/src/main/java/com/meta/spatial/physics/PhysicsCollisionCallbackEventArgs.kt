package com.meta.spatial.physics

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EventArgs
import com.meta.spatial.core.Vector3

/**
 * [EventArgs] for when a physics collision happens
 *
 * @property collidedEntity entity involved in the collision
 * @property collisionPosition the position of the collision
 * @property collisionNormal the normal vector of the collision
 * @property impulse the impulse of the collision
 */
class PhysicsCollisionCallbackEventArgs(
    val collidedEntity: Entity,
    val collisionPosition: Vector3,
    val collisionNormal: Vector3,
    val impulse: Float,
    datamodel: DataModel
) : EventArgs(EVENT_NAME, datamodel) {
  /**
   * Every instance is built with this one name, so listeners use "physicscollision" to receive
   * collision args.
   */
  companion object {
    val EVENT_NAME = "physicscollision"
  }
}
