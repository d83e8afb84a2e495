/*
 * Holds a Vector2 for one component slot, wrapped in a WatchedVector2 that points back at this
 * attribute. Through that link, in-place edits to the wrapper can report back through markDirty.
 * Each accepted write replaces the wrapper with a new one around the given vector. Versions
 * advance through the delegate setter and markDirty, but not through the untyped set.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class Vector2Attribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Vector2,
) : TypedAbstractAttribute<Vector2>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, initialValue: Vector2) :
      this(key, component, component.slotFor(key), initialValue)


  public var value: WatchedVector2 = WatchedVector2(this, initialValue)

  init {
    component.attributeSlots[attributeIndex] = this
  }

  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Vector2 {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Vector2) {
    if (this.value == value) {
      return
    }
    // Wraps the incoming vector, so the stored value is always a WatchedVector2 bound to this
    // attribute.
    this.value = WatchedVector2(this, value)
    val v = GlobalLastUpdate.incAndGet()
    this.version = v
    component.lastMutationVersion = v
  }

  public override fun set(value: Any) {
    // The cast throws ClassCastException for a non-Vector2 argument, and this path leaves version
    // and lastMutationVersion unchanged.
    val newVal = value as Vector2
    if (this.value == newVal) {
      return
    }
    this.value = WatchedVector2(this, value)
  }

  public override fun get(): Any {
    return value
  }

  public fun markDirty(potentialValue: WatchedVector2) {
    // Only the wrapper held right now counts. A wrapper that a later write has replaced fails this
    // identity check, so edits to it leave the version alone.
    if (potentialValue === this.value) {
      val v = GlobalLastUpdate.incAndGet()
      this.version = v
      component.lastMutationVersion = v
    }
  }
}
