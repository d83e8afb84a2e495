package com.meta.spatial.mruk

/** Defines how scene assets should be spawned based on the scene's data. */
enum class MRUKSpawnMode {
  /** Do not spawn any prefabs. */
  NONE,

  /** Spawn prefabs for the room the user is currently in only. */
  CURRENT_ROOM_ONLY,

  /** Spawn prefabs for all rooms in the scene. */
  ALL_ROOMS
}
