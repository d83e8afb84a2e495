/*
 * Holds one attribute slot's String value and serves it as a property delegate. Reads first check
 * that the owning component is neither recycled nor old, and writes that change the value stamp a
 * fresh global version on both the attribute and its component.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class StringAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: String,
) : TypedAbstractAttribute<String>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, initialValue: String) :
      this(key, component, component.slotFor(key), initialValue)

  var value: String = initialValue

  init {
    // Because registration happens in the constructor, it overwrites any earlier attribute at this
    // index.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
    checkIfComponentIsRecycled()
    this.checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
    if (this.value == value) {
      return
    }
    this.value = value
    val v = GlobalLastUpdate.incAndGet()
    this.version = v
    this.component.lastMutationVersion = v
  }

  /**
   * Casts to String, throwing on any other type, and changes the value without bumping any
   * version.
   */
  override fun set(value: Any) {
    var value = value
    value = value as String
    if (this.value == value) {
      return
    }
    this.value = value
  }

  override fun get(): Any {
    return value
  }
}
