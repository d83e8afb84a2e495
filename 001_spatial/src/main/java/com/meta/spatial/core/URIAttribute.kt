/*
 * Holds a Uri for one component slot and registers itself in the component's slot table when
 * built. The property-delegate setter takes a new global version and stamps it on both the slot
 * and the component. The untyped set replaces the value without touching any version.
 */
package com.meta.spatial.core

import android.net.Uri
import kotlin.reflect.KProperty

class URIAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Uri,
) : TypedAbstractAttribute<Uri>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, initialValue: Uri) :
      this(key, component, component.slotFor(key), initialValue)

  public var value: Uri = initialValue

  init {
    // Puts this attribute in the component's slot table; another attribute built for the same
    // index would overwrite it.
    component.attributeSlots[attributeIndex] = this
  }

  public operator fun getValue(thisRef: Any?, property: KProperty<*>): Uri {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Uri) {
    // An equal value returns early, so a write that changes nothing does not advance the version.
    if (this.value == value) {
      return
    }
    this.value = value
    val v = GlobalLastUpdate.incAndGet()
    this.version = v
    component.lastMutationVersion = v
  }

  public override fun set(value: Any) {
    // The cast throws ClassCastException for a non-Uri argument; version and lastMutationVersion
    // stay unchanged on this path.
    val newVal = value as Uri
    if (this.value == newVal) {
      return
    }
    this.value = value
  }

  public override fun get(): Any {
    return value
  }
}
