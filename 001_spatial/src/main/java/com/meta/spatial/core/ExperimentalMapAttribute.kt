/*
 * Exposes a map-valued component attribute, registering itself in the component's slot at
 * attributeIndex. Its version is not kept in a field but read from and written to the component's
 * attributeVersions array at that index. Property delegation hands out the MapDelegate built from
 * the component and this attribute, while the raw set and get work on the separate map field.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class ExperimentalMapAttribute<KeyT, ValT>(
    private val key: Int,
    private val component: ComponentBase,
    private val attributeIndex: Int,
) : AbstractAttribute {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase) : this(key, component, component.slotFor(key))

  var mapDelegate = MapDelegate<KeyT, ValT>(component, this)
  var map: MutableMap<KeyT, ValT> = mutableMapOf()

  /**
   * Reading or assigning the version goes straight to the component's shared array, so both sides
   * always agree.
   */
  override var version: ULong
    get() = component.attributeVersions[attributeIndex]
    set(value) {
      component.attributeVersions[attributeIndex] = value
    }

  init {
    component.attributeSlots[attributeIndex] = this
  }

  @Suppress("ACCIDENTAL_OVERRIDE")
  operator fun getValue(
      thisRef: Any?,
      property: KProperty<*>
  ): MapDelegate<KeyT, ValT> {
    return mapDelegate
  }

  @Suppress("ACCIDENTAL_OVERRIDE")
  operator fun setValue(
      thisRef: Any?,
      property: KProperty<*>,
      value: MapDelegate<KeyT, ValT>
  ) {
    mapDelegate = value
  }

  @Suppress("UNCHECKED_CAST")
  override fun set(value: Any) {
    // Replaces the whole map with the given object, which is cast without checking its key and
    // value types.
    map = value as MutableMap<KeyT, ValT>
  }

  override fun get(): Any {
    return map
  }
}
