package com.meta.spatial.physics

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.Transform

/**
 * Keeps physics objects inside [worldBounds]: one that leaves it (e.g. falls through the floor)
 * is put back at the pose it was first seen at inside the bounds, with no velocity.
 */
class PhysicsOutOfBoundsSystem(val worldBounds: PhysicsWorldBounds) : SystemBase() {
  private val spawnPoses = HashMap<Entity, Pose>()

  override fun execute() {
    for (entity in Query.where { has(Physics.id, Transform.id) }.eval()) {
      val pose = entity.getComponent<Transform>().transform
      if (worldBounds.contains(pose.t)) {
        spawnPoses.getOrPut(entity) { Pose(Vector3(pose.t.x, pose.t.y, pose.t.z), pose.q) }
        continue
      }
      val spawnPose = spawnPoses[entity] ?: continue
      val physics = entity.getComponent<Physics>()
      physics.linearVelocity = Vector3(0f)
      physics.angularVelocity = Vector3(0f)
      entity.setComponents(listOf(physics, Transform(spawnPose)))
    }
  }

  override fun delete(entity: Entity) {
    spawnPoses.remove(entity)
  }
}
