/*
 * Each frame, visits entities that have Physics and whose Grabbable changed since the last run. A
 * grabbed body is switched to KINEMATIC, and its earlier state is restored on release; that
 * earlier state waits in statesBeforeGrab in between, and delete drops it.
 */
package com.meta.spatial.physics

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.Grabbable

/**
 * Lets grabbed physics objects follow the hand: a grabbed entity's body is made KINEMATIC and gets
 * its own state back, at rest, when it is released.
 */
class GrabbablePhysicsSystem : SystemBase() {
  private val statesBeforeGrab = HashMap<Entity, PhysicsState>()
  private var lastUpdateVersion: ULong = 0UL

  override fun execute() {
    val query =
        Query.where { changedSince(Grabbable.id, lastUpdateVersion).and(has(Physics.id)) }
    // Taking the version now means the next run sees only Grabbable changes made after this point.
    lastUpdateVersion = EntityContext.getDataModel()!!.getLastUpdateVersion()

    for (entity in query.eval()) {
      val grabbable = entity.getComponent<Grabbable>()
      val physics = entity.getComponent<Physics>()
      if (grabbable.isGrabbed) {
        // Only the first grabbed update saves the state, so later ones don't overwrite it with
        // KINEMATIC.
        if (!statesBeforeGrab.containsKey(entity)) {
          statesBeforeGrab[entity] = physics.state
          physics.state = PhysicsState.KINEMATIC
          entity.setComponent(physics)
        }
      } else if (statesBeforeGrab.containsKey(entity)) {
        physics.state = statesBeforeGrab.remove(entity)!!
        physics.linearVelocity = Vector3(0f)
        physics.angularVelocity = Vector3(0f)
        entity.setComponent(physics)
      }
    }
  }

  override fun delete(entity: Entity) {
    // Drops a deleted entity's saved state so the map doesn't keep it.
    statesBeforeGrab.remove(entity)
  }
}
