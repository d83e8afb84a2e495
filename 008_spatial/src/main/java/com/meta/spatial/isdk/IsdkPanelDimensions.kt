/*
 * Defines an entity component that stores two Vector2 attributes for a panel: its dimensions and a
 * local offset. Each property reads and writes through a Vector2Attribute bound to a resource id
 * and a slot index, and the companion object describes those same attributes by key, name, type
 * and index. The slot indices given to the properties, keyToIndex and the order of attributeKeys_
 * and attributeNames_ must all stay in step.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

class IsdkPanelDimensions
@JvmOverloads
constructor(
    dimensions: Vector2 = Vector2(0.75f, 1.0f),
    localOffset: Vector2 = Vector2(0.0f, 0.0f),
) : ComponentBase() {
  // Whether instances can be cached follows the shared CB_EnableCaching flag rather than a
  // per-class choice.
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Sets up two attribute slots, one for each of indices 0 and 1 used by the properties below.
    initLayout(2)
  }

  // Index 0 must match keyToIndex for the dimensions key; with no argument this starts at 0.75 by
  // 1.0.
  var dimensions: Vector2 by Vector2Attribute(dimensionsId, this, 0, dimensions)
  var localOffset: Vector2 by Vector2Attribute(localOffsetId, this, 1, localOffset)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.isdk_panel_dimensions_class

    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 4, 0)
    val attributeKeys_: IntArray =
        intArrayOf(R.id.isdk_panel_dimensions_dimensions, R.id.isdk_panel_dimensions_local_offset)
    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.VECTOR2.ordinal, AttributePrimitive.VECTOR2.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "dimensions" to R.id.isdk_panel_dimensions_dimensions,
            "localOffset" to R.id.isdk_panel_dimensions_local_offset,
        )
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.isdk_panel_dimensions_dimensions to
                Pair(RegisteredAttributeType.VECTOR2, "dimensions"),
            R.id.isdk_panel_dimensions_local_offset to
                Pair(RegisteredAttributeType.VECTOR2, "localOffset"),
        )
    val attributeNames_: Array<String> = arrayOf("dimensions", "localOffset")

    /**
     * Builds an instance with the constructor defaults: dimensions 0.75 by 1.0 and an offset of
     * zero.
     */
    override val createDefaultInstance: () -> IsdkPanelDimensions = { IsdkPanelDimensions() }

    val dimensionsId: Int = R.id.isdk_panel_dimensions_dimensions
    val localOffsetId: Int = R.id.isdk_panel_dimensions_local_offset
    val dimensionsData = Vector2AttributeData(dimensionsId)
    val localOffsetData = Vector2AttributeData(localOffsetId)

    override fun attributeCount(): Int = 2

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Turns an attribute key into its slot index, for example the local offset key gives 1; any
     * other key gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.isdk_panel_dimensions_dimensions -> 0
          R.id.isdk_panel_dimensions_local_offset -> 1
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Looks up by the exact property name, so an unknown or differently cased name gives null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }
}
