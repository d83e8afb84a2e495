/*
 * Stores one Entity-valued attribute of a component and serves it as a Kotlin delegated property,
 * registering itself in the component's attributeSlots at construction. Delegated reads first run
 * the recycled and old checks.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class EntityAttribute(key: Int, component: ComponentBase, attributeIndex: Int, initialValue: Entity) :
    TypedAbstractAttribute<Entity>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, initialValue: Entity) :
      this(key, component, component.slotFor(key), initialValue)

  var value: Entity = initialValue

  init {
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Entity {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Entity) {
    // Equal values return early, so no version is bumped.
    if (this.value == value) {
      return
    }
    this.value = value
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  /**
   * Unlike setValue, this untyped path updates no version stamps; a non-Entity argument throws
   * ClassCastException.
   */
  override fun set(value: Any) {
    val newVal: Entity = value as Entity

    if (this.value == newVal) {
      return
    }
    this.value = newVal
  }

  override fun get(): Any {
    return value
  }
}
