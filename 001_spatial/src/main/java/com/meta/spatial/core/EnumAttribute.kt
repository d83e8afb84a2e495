/*
 * Stores one enum-valued attribute of a component and registers itself in the component's
 * attribute slots on construction. Reads through Kotlin property delegation first check that the
 * component is neither recycled nor old. Delegated writes that change the value take a new number
 * from GlobalLastUpdate and record it as both this attribute's version and the component's last
 * mutation version. The raw set and get trade the enum's ordinal instead of the constant.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class EnumAttribute<T : Enum<T>>(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    private val enumClass: Class<T>,
    initialValue: T,
) : TypedAbstractAttribute<T>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, enumClass: Class<T>, initialValue: T) :
      this(key, component, component.slotFor(key), enumClass, initialValue)

  var value: T = initialValue

  init {
    // Puts this attribute in the component's slot at attributeIndex so code that walks the slots
    // can reach it.
    component.attributeSlots[attributeIndex] = this
  }

  @Suppress("ACCIDENTAL_OVERRIDE")
  operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  @Suppress("ACCIDENTAL_OVERRIDE")
  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    // An unchanged value returns early, so no new version is drawn and the component is not marked
    // as mutated.
    if (this.value == value) {
      return
    }
    this.value = value
    val newVersion = GlobalLastUpdate.incAndGet()
    version = newVersion
    component.lastMutationVersion = newVersion
  }

  // The raw value is the ordinal of the enum constant.
  override fun set(value: Any) {
    // An ordinal of 2 selects the third declared constant; a non-Int argument or an out-of-range
    // ordinal throws.
    val newVal = enumClass.enumConstants!![value as Int]
    if (this.value == newVal) {
      return
    }
    this.value = newVal
  }

  override fun get(): Any {
    return value.ordinal
  }
}
