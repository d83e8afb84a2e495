package com.meta.spatial.core

import java.lang.ref.WeakReference

/**
 * A Vector2 that notifies its parent Vector2Attribute when x or y components change.
 *
 * @property attribute The Vector2Attribute that will be notified of changes
 */
class WatchedVector2(attribute: Vector2Attribute, value: Vector2) :
    Vector2(value.x, value.y) {

  private val attribute: WeakReference<Vector2Attribute> = WeakReference(attribute)

  override var x: Float
    get() = super.x
    set(value) {
      // IEEE float comparison: an equal value is a no-op, so -0f over 0f is not stored, while NaN
      // always counts as a change and notifies.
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

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vector2) return false
    return x == other.x && y == other.y
  }
}
