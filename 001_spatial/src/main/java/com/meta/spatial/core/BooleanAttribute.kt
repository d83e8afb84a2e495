/*
 * A Boolean attribute used as a Kotlin property delegate: delegated reads first check that the
 * owning component is neither recycled nor old, and writes that change the value stamp one fresh
 * global version on both the attribute and the component. The untyped set/get pair exchanges the
 * value as an integer.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class BooleanAttribute(key: Int, component: ComponentBase, attributeIndex: Int, initialValue: Boolean) :
    TypedAbstractAttribute<Boolean>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, initialValue: Boolean) :
      this(key, component, component.slotFor(key), initialValue)


  var value = initialValue

  init {
    // Registers itself in the component's slot array at attributeIndex during construction.
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
    // An equal write returns early, so neither version moves.
    if (this.value == value) return
    this.value = value
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  // Values arrive as 0/1 integers; any non-zero value is true.
  override fun set(value: Any) {
    // A non-Int argument throws ClassCastException; unlike setValue, this path leaves both
    // versions unchanged.
    val asBoolean = (value as Int) != 0
    if (this.value == asBoolean) return
    this.value = asBoolean
  }

  override fun get(): Any {
    return if (value) 1 else 0
  }
}
