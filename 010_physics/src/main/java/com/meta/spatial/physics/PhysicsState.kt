package com.meta.spatial.physics

/**
 * How the physics engine moves a body. Stored in [Physics.state] as its ordinal, so the order is
 * read by the native library.
 */
enum class PhysicsState {
  /** Moved by the simulation (gravity, forces, collisions). */
  DYNAMIC,
  /** Never moves; other bodies collide with it. */
  STATIC,
  /** Moved by its Transform only; pushes dynamic bodies but is not pushed. */
  KINEMATIC,
}
