/*
 * SupportsLocomotion is a marker component that carries no attributes. Its companion reports zero
 * attribute counts and empty key and type arrays, and every metadata, enum and name map is empty.
 * As a result, any name lookup returns null. The component system reads this registration data and
 * builds default instances with the factory.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType

class SupportsLocomotion : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.supports_locomotion_class

    /**
     * All four counts are zero, which stays consistent with the empty key and type arrays below.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 0, 0)

    val attributeKeys_: IntArray = intArrayOf()

    val attributeTypes_: IntArray = intArrayOf()

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int?> = emptyMap()

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = emptyMap()

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * This always returns null, because the map is empty.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Each call creates a new instance, because the component has no state to copy.
     */
    override val createDefaultInstance: () -> SupportsLocomotion = { SupportsLocomotion() }
  }
}
