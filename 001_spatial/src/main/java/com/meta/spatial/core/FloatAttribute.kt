/*
 * Holds one Float of a component and puts itself in the component's attribute slot when it is
 * built. Delegated reads run two component checks first. Delegated writes stamp a new global
 * version, while set and get give untyped access.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

public class FloatAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Float
) : TypedAbstractAttribute<Float>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, initialValue: Float) :
      this(key, component, component.slotFor(key), initialValue)

  public var value: Float = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Float {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Float) {
    // Float equality here follows IEEE 754. Setting 0.0 over -0.0 is skipped, but NaN never equals
    // itself, so each NaN write draws a new version.
    if (this.value == value) return
    this.value = value
    // One counter value stamps both this attribute and its component, so both record the same
    // latest change.
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  override fun set(value: Any) {
    // A value that is not a Float fails this cast with ClassCastException.
    val newVal = value as Float
    if (this.value == newVal) return
    this.value = newVal
  }

  override fun get(): Any {
    return value
  }
}
