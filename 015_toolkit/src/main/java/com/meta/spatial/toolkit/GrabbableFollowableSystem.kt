/*
 * Turns following off on entities that have both Grabbable and Followable while they are grabbed,
 * and restores their earlier follow state on release. Each execute looks only at entities whose
 * Grabbable changed since the last recorded data model version. Saved states persist between calls
 * in a map keyed by entity.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

@Deprecated(
    "This system is deprecated and has been replaced by IsdkGrabbableFollowableSystem. To use this system instead, change the inputSystemType argument on VrFeature."
)
class GrabbableFollowableSystem : SystemBase() {
  private val followableActiveStates: HashMap<Entity, Boolean> = HashMap<Entity, Boolean>()
  private var lastUpdateVersion: ULong = 0UL

  override fun execute() {
    val query =
        Query.where {
          this.changedSince(Grabbable.id, lastUpdateVersion).and(this.has(Followable.id))
        }
    // Stores the current version so the next execute sees only later Grabbable changes.
    lastUpdateVersion = EntityContext.getDataModel()!!.getLastUpdateVersion()

    for (entity in query.eval()) {
      val grabbable = entity.getComponent<Grabbable>()
      val followable = entity.getComponent<Followable>()

      if (grabbable.isGrabbed) {
        // Remember the active state so it can be restored once the entity is released
        followableActiveStates[entity] = followable.active
        followable.active = false
        entity.setComponent(followable)
      } else if (followableActiveStates.containsKey(entity)) {
        resetFollowable(entity, followableActiveStates.remove(entity)!!)
      }
    }
  }

  override fun getDependencies(): SystemDependencies? {
    val before = mutableSetOf(SystemDependencyConfig(GrabbableSystem::class, false))
    val after = mutableSetOf(SystemDependencyConfig(FollowableSystem::class))
    return SystemDependencies(before, after)
  }
}
