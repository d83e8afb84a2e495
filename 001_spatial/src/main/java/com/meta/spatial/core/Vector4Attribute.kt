/*
 * Binds a Vector4 value to one slot of a component and tracks changes through version numbers. The
 * value is held in a WatchedVector4 that points back here, so changes made inside it can call
 * markDirty.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class Vector4Attribute(key: Int, component: ComponentBase, attributeIndex: Int, initialValue: Vector4) :
    TypedAbstractAttribute<Vector4>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, initialValue: Vector4) :
      this(key, component, component.slotFor(key), initialValue)

  var value: WatchedVector4 = WatchedVector4(this, initialValue)

  init {
    // Registers this attribute in the component's slot table as soon as it is built.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Vector4 {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return this.value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Vector4) {
    // A write of an equal value returns early, so neither version number moves.
    if (this.value == value) {
      return
    }
    this.value = WatchedVector4(this, value)
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  /**
   * Unlike setValue, this replaces the value without bumping version or lastMutationVersion, and
   * any non-Vector4 argument fails the cast.
   */
  override fun set(value: Any) {
    val newVal = value as Vector4
    if (this.value == newVal) {
      return
    }
    this.value = WatchedVector4(this, newVal)
  }

  override fun get(): Any {
    return value
  }

  fun markDirty(potentialValue: WatchedVector4) {
    // Identity check: a wrapper that has already been replaced cannot bump the version.
    if (potentialValue === value) {
      val v = GlobalLastUpdate.incAndGet()
      version = v
      component.lastMutationVersion = v
    }
  }
}
