package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2

/** Helper for storing and looking up custom panel dimensions per entity. */
public object PanelDimensionsOverrides {
  /**
   * Entries are never removed here, and get returns null for an entity that has no override.
   */
  private val map = HashMap<Entity, Vector2>()

  public fun set(ent: Entity, dimensions: Vector2): Unit {
    map[ent] = dimensions
  }

  public fun get(ent: Entity): Vector2? {
    return map[ent]
  }
}
