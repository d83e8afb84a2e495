/*
 * Quaternion whose component setters report real changes to a weakly held WatchedPose through
 * markDirty. The weak reference keeps the quaternion from holding its pose alive. Once that pose
 * is collected, edits are still stored but no longer reported.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

class PoseQuaternion: Quaternion {
  internal lateinit var parent: WeakReference<WatchedPose>
  constructor(value: Quaternion) : super(value.w, value.x, value.y, value.z)
  constructor(parent: WatchedPose, value: Quaternion) : this(value) {
    this.parent = WeakReference(parent)
  }

  override var x: Float
    get() = super.x
    set(value) {
      // Floats are compared exactly, so writing the same value does nothing, while NaN never
      // equals itself and always notifies.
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

  override var w: Float
    get() = super.w
    set(value) {
      if (super.w == value) {
        return
      }
      super.w = value
      val pose = parent.get()
      if (pose != null) {
        pose.markDirty(this)
      }
    }
}
