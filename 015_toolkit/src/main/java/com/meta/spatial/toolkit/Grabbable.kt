/*
 * Defines an entity component that stores grab settings and grab state as five registered
 * attributes, with a companion that describes their schema to the component framework. The
 * companion keeps arrays of attribute keys and primitive types in one shared order. It also keeps
 * maps from key to enum class, from property name to key, and from key to registered type and
 * name. Each property on an instance is delegated to an attribute object bound to this component
 * by name and key, so reads and writes go through that attribute rather than a plain field.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/**
 * Constructor arguments only seed the attribute delegates, and these defaults are what
 * createDefaultInstance produces.
 */
class Grabbable(
    enabled: Boolean = true,
    type: GrabbableType = GrabbableType.FACE,
    isGrabbed: Boolean = false,
    minHeight: Float = -Float.MAX_VALUE,
    maxHeight: Float = Float.MAX_VALUE
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id = R.id.grabbable_class

    /**
     * The counts add up to five, one per key, and the 3 and 2 match the three INT and two FLOAT
     * entries in attributeTypes_.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(3, 0, 2, 0)

    /**
     * Entries line up by index with attributeTypes_, so reordering one array without the other
     * pairs a key with the wrong primitive.
     */
    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.grabbable_enabled,
            R.id.grabbable_type,
            R.id.grabbable_is_grabbed,
            R.id.grabbable_min_height,
            R.id.grabbable_max_height,
        )

    /**
     * Both booleans and the enum are stored as INT primitives, and the two heights as FLOAT.
     */
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
        )

    /**
     * Only the type key maps to an enum class, which ties its INT value back to GrabbableType.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.grabbable_type to GrabbableType::class.java)

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "enabled" to R.id.grabbable_enabled,
            "type" to R.id.grabbable_type,
            "isGrabbed" to R.id.grabbable_is_grabbed,
            "minHeight" to R.id.grabbable_min_height,
            "maxHeight" to R.id.grabbable_max_height,
        )

    /**
     * Lists the same five keys again, pairing each with its registered type and with the property
     * name used in keyStringToKeyIntMap_.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.grabbable_enabled to Pair(RegisteredAttributeType.INT, "enabled"),
            R.id.grabbable_type to Pair(RegisteredAttributeType.INT, "type"),
            R.id.grabbable_is_grabbed to Pair(RegisteredAttributeType.INT, "isGrabbed"),
            R.id.grabbable_min_height to Pair(RegisteredAttributeType.FLOAT, "minHeight"),
            R.id.grabbable_max_height to Pair(RegisteredAttributeType.FLOAT, "maxHeight"),
        )

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name that is not one of the five property names.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override val createDefaultInstance: () -> Grabbable = { Grabbable() }

    val enabledId = R.id.grabbable_enabled

    val typeId = R.id.grabbable_type

    val isGrabbedId = R.id.grabbable_is_grabbed

    val minHeightId = R.id.grabbable_min_height

    val maxHeightId = R.id.grabbable_max_height

    /**
     * Each key's descriptor object is built once in the companion, not once per instance.
     */
    val enabledData: BooleanAttributeData = BooleanAttributeData(enabledId)

    val typeData: EnumAttributeData = EnumAttributeData(typeId)

    val isGrabbedData: BooleanAttributeData = BooleanAttributeData(isGrabbedId)

    val minHeightData: FloatAttributeData = FloatAttributeData(minHeightId)

    val maxHeightData: FloatAttributeData = FloatAttributeData(maxHeightId)
  }

  override fun typeID(): Int = id

  /**
   * Caching follows the CB_EnableCaching setting for every instance unless it is reassigned.
   */
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Enabled can be set to false to disable grabbing.
   *
   * Default value: true
   */
  var enabled: Boolean by BooleanAttribute("enabled", enabledId, this, enabled)

  /**
   * The type for your Entity.
   *
   * Default value: FACE
   */
  var type: GrabbableType by
      EnumAttribute("type", typeId, this, GrabbableType::class.java, type)

  /**
   * Boolean of whether this Entity is grabbed.
   *
   * Default value: false
   */
  var isGrabbed: Boolean by BooleanAttribute("isGrabbed", isGrabbedId, this, isGrabbed)

  /**
   * MinHeight for the grabbed object.
   *
   * Default value: -Float.MAX_VALUE
   */
  var minHeight: Float by FloatAttribute("minHeight", minHeightId, this, minHeight)

  /**
   * MaxHeight for the grabbed object.
   *
   * Default value: Float.MAX_VALUE
   */
  var maxHeight: Float by FloatAttribute("maxHeight", maxHeightId, this, maxHeight)

  override fun companion(): ComponentCompanion = Companion

  /**
   * Never returns null here despite the nullable type, because it returns the same Companion as
   * companion().
   */
  override fun companionUnsafe(): ComponentCompanion? = Companion
}
