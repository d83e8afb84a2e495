package com.meta.spatial.core

import java.lang.ref.WeakReference

/**
 * A Vector4 that notifies its parent Vector4Attribute when x, y, z, or w components change.
 *
 * @property attribute The Vector4Attribute that will be notified of changes
 */
class WatchedVector4(attribute: Vector4Attribute, value: Vector4) :
    Vector4(value.x, value.y, value.z, value.w) {

  /**
   * Does not own the attribute; a collected attribute just means writes go unreported.
   */
  private val attribute: WeakReference<Vector4Attribute> = WeakReference(attribute)

  override var x: Float
    get() = super.x
    set(value) {
      // Skips both the store and the notification for an equal value; this uses float ==, so NaN
      // re-notifies and -0f is dropped over 0f.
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

  override var w: Float
    get() = super.w
    set(value) {
      if (super.w == value) {
        return
      }
      super.w = value
      attribute.get()?.markDirty(this)
    }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vector4) return false
    return x == other.x && y == other.y && z == other.z && w == other.w
  }
}
