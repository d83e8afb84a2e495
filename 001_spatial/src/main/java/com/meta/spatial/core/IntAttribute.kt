/*
 * Holds one Int of a component and puts itself in that component's attribute slot when it is
 * built. Property reads check the component first, and property writes that change the value stamp
 * a new version, while set and get work untyped.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

public class IntAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Int
) : TypedAbstractAttribute<Int>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, initialValue: Int) :
      this(key, component, component.slotFor(key), initialValue)

  public var value: Int = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Int {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
    // Skips unchanged writes, so no version is used up. With value 5, writing 5 returns here,
    // while writing 6 draws the next counter value.
    if (this.value == value) return
    this.value = value
    // The attribute's version and the component's lastMutationVersion get the same counter value.
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun set(value: Any) {
    val newVal = value as Int
    if (this.value == newVal) return
    this.value = newVal
  }

  override fun get(): Any {
    return value
  }
}
