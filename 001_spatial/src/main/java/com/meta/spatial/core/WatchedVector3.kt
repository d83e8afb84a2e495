package com.meta.spatial.core

import java.lang.ref.WeakReference

/**
 * A Vector3 that notifies its parent Vector3Attribute when x, y, or z components change.
 *
 * @property attribute The Vector3Attribute that will be notified of changes
 */
class WatchedVector3(attribute: Vector3Attribute, value: Vector3) :
    Vector3(value.x, value.y, value.z) {

  /**
   * Weak reference: once the attribute is collected, writes still land but nobody is notified.
   */
  private val attribute: WeakReference<Vector3Attribute> = WeakReference(attribute)

  override var x: Float
    get() = super.x
    set(value) {
      // Equal writes return before storing or notifying; 0f and -0f compare equal, and NaN never
      // does.
      if (super.x == value) {
        return
      }
      super.x = value
      attribute.get()?.markDirty(this)
    }

  override var y: Float
    get() = super.y
    set(value) {
      if (super.y == value) {
        return
      }
      super.y = value
      attribute.get()?.markDirty(this)
    }

  override var z: Float
    get() = super.z
    set(value) {
      if (super.z == value) {
        return
      }
      super.z = value
      attribute.get()?.markDirty(this)
    }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vector3) return false
    return x == other.x && y == other.y && z == other.z
  }
}
