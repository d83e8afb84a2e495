/*
 * Vector3 counterpart of PoseQuaternion: each x, y or z setter that changes the stored value calls
 * markDirty on the weakly referenced WatchedPose, if it is still alive.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

class PoseVector3: Vector3 {
  internal lateinit var parent: WeakReference<WatchedPose>
  constructor(value: Vector3) : super(value.x, value.y, value.z)
  /**
   * Only this constructor sets the lateinit parent, so an instance made by the one-argument form
   * throws on any setter that changes a value.
   */
  constructor(parent: WatchedPose, value: Vector3) : this(value) {
    this.parent = WeakReference(parent)
  }

  override var x: Float
    get() = super.x
    set(value) {
      if (super.x == value) {
        return
      }
      super.x = value
      val pose = parent.get()
      if (pose != null) {
        pose.markDirty(this)
      }
    }
  override var y: Float
    get() = super.y
    set(value) {
      if (super.y == value) {
        return
      }
      super.y = value
      val pose = parent.get()
      if (pose != null) {
        pose.markDirty(this)
      }
    }

  override var z: Float
    get() = super.z
    set(value) {
      if (super.z == value) {
        return
      }
      super.z = value
      val pose = parent.get()
      if (pose != null) {
        pose.markDirty(this)
      }
    }
}
