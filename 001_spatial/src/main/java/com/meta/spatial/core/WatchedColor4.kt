/*
 * Extends Color4 so that each channel write is reported to the owning Color4Attribute through
 * markDirty. Writes that leave a channel unchanged return early without marking.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

class WatchedColor4(attribute: Color4Attribute, value: Color4) :
    Color4(value.red, value.green, value.blue, value.alpha) {
  /**
   * Held weakly, so this wrapper does not keep its attribute alive, and writes made after the
   * attribute is collected mark nothing.
   */
  private val attribute: WeakReference<Color4Attribute>

  override var red: Float
    get() = super.red
    set(value) {
      if (super.red == value) {
        return
      }
      super.red = value
      this.attribute.get()?.markDirty(this)
    }

  override var green: Float
    get() = super.green
    set(value) {
      if (super.green == value) {
        return
      }
      super.green = value
      this.attribute.get()?.markDirty(this)
    }

  override var blue: Float
    get() = super.blue
    set(value) {
      if (super.blue == value) {
        return
      }
      super.blue = value
      this.attribute.get()?.markDirty(this)
    }

  override var alpha: Float
    get() = super.alpha
    set(value) {
      if (super.alpha == value) {
        return
      }
      super.alpha = value
      this.attribute.get()?.markDirty(this)
    }

  init {
    this.attribute = WeakReference(attribute)
  }

  /**
   * Matches any Color4 channel by channel, so the attribute's equality check treats this as equal
   * to a plain Color4 with the same values.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    return other is Color4 &&
            red == other.red &&
            green == other.green &&
            blue == other.blue &&
            alpha == other.alpha
  }
}
