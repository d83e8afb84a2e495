package com.meta.spatial.isdk

import com.meta.spatial.core.Entity

/** A pluggable interface for controller input that comes from an external source. */
interface ExternalControllerInputHandler {
  /** Returns `true` if controllers are currently in use. */
  fun areControllersInUse(): Boolean

  /**
   * Reports the external input result for an entity.
   *
   * @param entity The entity the result applies to.
   * @param result The input result for this entity.
   */
  fun setControllerInputResult(entity: Entity, result: Boolean)
}
