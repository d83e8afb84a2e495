/*
 * Defines a component that holds a box mesh as two corner points, min and max, each stored as a
 * Vector3 attribute rather than a plain field. The companion publishes the attribute schema that
 * the component system reads: parallel key and type arrays, a name-to-key map, per-key metadata
 * and the class id. It also names Mesh as a dependent and supplies a default instance with both
 * corners at the origin.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

/**
 * [Box] constructor. Describes a box mesh consisting of two bounding box [Vector3]
 * points, [min] and [max].
 */
class Box(
    min: Vector3 = Vector3(0f, 0f, 0f),
    max: Vector3 = Vector3(0f, 0f, 0f),
) : ComponentBase() {

  /** @suppress. */
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Reads and writes go through the attribute delegate keyed by minId from the companion; the
   * constructor argument only seeds its first value.
   */
  var min: Vector3 by Vector3Attribute("min", minId, this, min)
  var max: Vector3 by Vector3Attribute("max", maxId, this, max)

  /** Matching companion object for the [Box] component. */
  companion object : ComponentCompanion {
    override val id: Int = R.id.box_class
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 6, 0)
    // Keys and attributeTypes_ are parallel arrays in the same min-then-max order, so adding an
    // attribute means extending both, plus the two maps below.
    val attributeKeys_: IntArray = intArrayOf(R.id.box_min, R.id.box_max)
    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.VECTOR3.ordinal, AttributePrimitive.VECTOR3.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("min" to R.id.box_min, "max" to R.id.box_max)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.box_min to Pair(RegisteredAttributeType.VECTOR3, "min"),
            R.id.box_max to Pair(RegisteredAttributeType.VECTOR3, "max"))

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    // Names other than min or max give null.
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val URI: Uri = Uri.parse("mesh://box")
    override val createDefaultInstance: () -> Box = { Box() }

    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    val minId: Int = R.id.box_min
    val maxId: Int = R.id.box_max
    val minData = Vector3AttributeData(minId)
    val maxData = Vector3AttributeData(maxId)
  }

  /** @suppress. */
  override fun typeID(): Int = Companion.id
  /** @suppress. */
  override fun companion(): ComponentCompanion = Companion
  /** @suppress. */
  override fun companionUnsafe(): ComponentCompanion? = Companion
}
