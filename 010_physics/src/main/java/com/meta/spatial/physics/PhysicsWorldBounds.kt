package com.meta.spatial.physics

import com.meta.spatial.core.Vector3

/**
 * The box physics objects are kept in. A [Physics] entity whose position leaves it is put back
 * where it was first seen inside, at rest (see [PhysicsOutOfBoundsSystem]).
 */
data class PhysicsWorldBounds(
    val min: Vector3 = Vector3(-100f, -100f, -100f),
    val max: Vector3 = Vector3(100f, 100f, 100f),
) {
  fun contains(position: Vector3): Boolean =
      position.x >= min.x &&
          position.y >= min.y &&
          position.z >= min.z &&
          position.x <= max.x &&
          position.y <= max.y &&
          position.z <= max.z
}
