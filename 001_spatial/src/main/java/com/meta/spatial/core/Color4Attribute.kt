/*
 * Binds a Color4 property to a component slot: init stores this attribute in attributeSlots, and
 * delegated reads run both component checks before returning the value. Delegated writes and
 * markDirty draw a fresh GlobalLastUpdate version and stamp it on both the attribute and the
 * component, while set, used for untyped Vector4 writes, only replaces the value and leaves the
 * version to its caller.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class Color4Attribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Color4,
) : TypedAbstractAttribute<Color4>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, initialValue: Color4) :
      this(key, component, component.slotFor(key), initialValue)

  var value: WatchedColor4 = WatchedColor4(this, initialValue)

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Color4 {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Color4) {
    // Equal colors return early, so an unchanged write bumps no version.
    if (this.value == value) {
      return
    }
    this.value = WatchedColor4(this, value)
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun set(value: Any) {
    // Maps x, y, z, w to red, green, blue, alpha; any other type throws ClassCastException here.
    value as Vector4
    val newColor = Color4(value.x, value.y, value.z, value.w)
    if (this.value == newColor) {
      return
    }
    this.value = WatchedColor4(this, newColor)
  }

  override fun get(): Any = Vector4(value.red, value.green, value.blue, value.alpha)

  fun markDirty(potentialValue: WatchedColor4) {
    // Only the currently held value may bump the version
    if (potentialValue === value) {
      val v = GlobalLastUpdate.incAndGet()
      version = v
      component.lastMutationVersion = v
    }
  }
}
