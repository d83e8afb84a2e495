package com.meta.spatial.core

import kotlin.reflect.KProperty

/** Attribute type for storing a 64-bit (long) timestamp value. */
class TimeAttribute(key: Int, component: ComponentBase, attributeIndex: Int, initialValue: Long) :
    TypedAbstractAttribute<Long>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, initialValue: Long) :
      this(key, component, component.slotFor(key), initialValue)


  /** Current value of this attribute. */
  var value: Long = initialValue

  init {
    // Registers itself in the component's slot at attributeIndex at construction.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Long {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
    // An unchanged value returns early, so no version is consumed.
    if (this.value == value) {
      return
    }

    this.value = value
    // One new global version stamps both this attribute and its component.
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  @Suppress("UNCHECKED_CAST")
  override fun set(value: Any) {
    val newVal = value as Long
    if (this.value == newVal) {
      return
    }
    this.value = newVal
  }

  override fun get(): Any = value
}
