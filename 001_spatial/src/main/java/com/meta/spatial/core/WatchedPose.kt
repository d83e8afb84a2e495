package com.meta.spatial.core

import java.lang.ref.WeakReference

/**
 * A Pose that notifies its parent PoseAttribute when its t or q components change.
 *
 * @property attribute The PoseAttribute that will be notified of changes
 */
class WatchedPose(attribute: PoseAttribute, vt: Vector3, vq: Quaternion) :
    Pose(PoseVector3(vt), PoseQuaternion(vq)) {
  /**
   * Held weakly: the pose never keeps its attribute alive, and once it is collected, changes go
   * unreported.
   */
  private val attribute: WeakReference<PoseAttribute> = WeakReference(attribute)

  init {
    // Wire the parent up here so `markDirty()` can find us when the components are mutated
    // in place.
    (super.t as PoseVector3).parent = WeakReference(this)
    (super.q as PoseQuaternion).parent = WeakReference(this)
  }

  override var t: Vector3
    get() = super.t
    set(value) {
      if (super.t == value) {
        return
      }
      // Stores a new PoseVector3 parented to this pose, not the passed value, so later in-place
      // edits reach markDirty.
      super.t = PoseVector3(this, value)
      attribute.get()?.markDirty(this)
    }

  override var q: Quaternion
    get() = super.q
    set(value) {
      if (super.q == value) {
        return
      }
      super.q = PoseQuaternion(this, value)
      attribute.get()?.markDirty(this)
    }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Pose) return false
    // Only compare t and q
    return t == other.t && q == other.q
  }

  fun markDirty(potentialValue: PoseQuaternion) {
    // Identity check: only the component currently held may dirty the attribute; a replaced one is
    // ignored.
    if (potentialValue === super.q) {
      attribute.get()?.markDirty(this)
    }
  }

  fun markDirty(potentialValue: PoseVector3) {
    if (potentialValue === super.t) {
      attribute.get()?.markDirty(this)
    }
  }
}
