/*
 * Declares a cached component that holds two Vector3 attributes, min and max, plus the companion
 * metadata used to register it. The companion tables map each attribute's resource id to its key
 * string and primitive type. The two Vector3AttributeData objects expose the same ids for data
 * access. Reads and writes of the properties go through Vector3Attribute delegates keyed by those
 * ids, and the constructor arguments supply the initial values.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

public class MRUKVolume(
        min: Vector3 = Vector3(0f, 0f, 0f),
        max: Vector3 = Vector3(0f, 0f, 0f)
) : ComponentBase() {

  companion object : ComponentCompanion {
    override val id: Int = R.id.mrukvolume_class

    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 6, 0)

    /**
     * attributeKeys_ and attributeTypes_ line up by index, so a new attribute needs an entry at
     * the same position in both.
     */
    val attributeKeys_: IntArray = intArrayOf(
        R.id.mrukvolume_min,
        R.id.mrukvolume_max
    )

    val attributeTypes_: IntArray = intArrayOf(
        AttributePrimitive.VECTOR3.ordinal,
        AttributePrimitive.VECTOR3.ordinal
    )

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
        "min" to R.id.mrukvolume_min,
        "max" to R.id.mrukvolume_max
    )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
        R.id.mrukvolume_min to Pair(RegisteredAttributeType.VECTOR3, "min"),
        R.id.mrukvolume_max to Pair(RegisteredAttributeType.VECTOR3, "max")
    )

    /**
     * Both bounds default to the origin, so a default instance has min equal to max.
     */
    override val createDefaultInstance: () -> MRUKVolume = { MRUKVolume() }

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val minId = R.id.mrukvolume_min

    val maxId = R.id.mrukvolume_max

    val minData = Vector3AttributeData(minId)

    val maxData = Vector3AttributeData(maxId)
  }

  override var cachable = CB_EnableCaching
  /**
   * The names "min" and "max" match the keys used in keyStringToKeyIntMap_ and attrMetaData_.
   */
  var min: Vector3 by Vector3Attribute("min", minId, this, min)
  var max: Vector3 by Vector3Attribute("max", maxId, this, max)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion
}
