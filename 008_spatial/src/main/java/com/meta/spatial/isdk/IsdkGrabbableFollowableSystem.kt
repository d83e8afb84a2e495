/*
 * Pauses following for entities that have both a grab component and a Followable while they are
 * held, then gives back the active flag they had before. Each execute looks only at entities whose
 * IsdkGrabbable changed since the last recorded data-model version. On a grab it saves the
 * Followable flag in a per-entity map and turns following off; on any other grab state it passes
 * the saved flag to resetFollowable. getDependencies declares this system's ordering relative to
 * IsdkSystem and FollowableSystem.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.toolkit.Followable
import com.meta.spatial.toolkit.FollowableSystem
import com.meta.spatial.toolkit.resetFollowable

/**
 * Iterates over [IsdkGrabbable] and [Followable] entities to disable the follow behavior while the
 * object is grabbed.
 *
 * While the grab state of [IsdkGrabbable] is [IsdkGrabState.Grabbed], this system sets the
 * [Followable] active flag to `false`. Once the grab ends, the previous active value is restored.
 */
class IsdkGrabbableFollowableSystem : SystemBase() {

  /**
   * Data-model version seen at the previous execute, so each run only handles grab changes made
   * after it.
   */
  private var lastUpdateVersion = 0UL
  /**
   * Active flag each entity had when grabbed, kept only until that entity's grab ends.
   */
  private val followableActiveStates: HashMap<Entity, Boolean> = HashMap()

  override fun execute() {
    val q1 =
        Query.where {
          changedSince(IsdkGrabbable.id, lastUpdateVersion) and has(Followable.id)
        }

    // Recording the version here means the next execute skips grab changes already handled.
    lastUpdateVersion = EntityContext.getDataModel()!!.getLastUpdateVersion()

    for (entity in q1.eval()) {
      val grabbableComponent = entity.getComponent<IsdkGrabbable>()
      val followeable = entity.getComponent<Followable>()

      if (grabbableComponent.grabState == IsdkGrabState.Grabbed) {
        if (!followableActiveStates.containsKey(entity)) followableActiveStates[entity] = followeable.active
        followeable.active = false
        entity.setComponent(followeable)
      } else if (followableActiveStates.containsKey(entity)) {
        // remove both returns the saved flag and drops the entry, so released entities don't stay
        // in the map.
        resetFollowable(entity, followableActiveStates.remove(entity)!!)
      }
    }
  }

  override fun getDependencies(): SystemDependencies? {
    val updateTypeConfig = SystemDependencyConfig(IsdkSystem::class, false)
    val before = mutableSetOf(updateTypeConfig)
    val after = mutableSetOf(SystemDependencyConfig(FollowableSystem::class))
    return SystemDependencies(before, after)
  }
}
