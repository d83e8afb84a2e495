/*
 * Keeps one boolean, isVisible, as a registered attribute rather than a plain field. The companion
 * publishes that attribute's key, primitive type, name and counts, and the component framework
 * reads them through the ComponentCompanion overrides. The instance property reads and writes
 * through BooleanAttribute, using the companion's isVisibleId.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType

@Suppress("UNCHECKED_CAST")
class Visible(
    isVisible: Boolean = true
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching
  /**
   * Reads and writes go through the attribute keyed by isVisibleId; the constructor argument, true
   * by default, is the starting value.
   */
  var isVisible: Boolean by BooleanAttribute("isVisible", isVisibleId, this, isVisible)
  override fun typeID(): Int = visibleClassId
  override fun companion(): ComponentCompanion = Companion
  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    private val visibleClassId = R.id.visible_class
    override val id: Int
      get() = visibleClassId
    override val createDefaultInstance: () -> Visible = { Visible() }
    /**
     * One attribute is counted in the first slot and none in the other three, matching the single
     * entry in attributeKeys_ and attributeTypes_.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 0)

    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.visible_is_visible,
        )

    /**
     * Lines up by index with attributeKeys_: the boolean is registered under the INT primitive.
     */
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.visible_is_visible to Pair(RegisteredAttributeType.INT, "isVisible"),
        )
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "isVisible" to R.id.visible_is_visible,
        )

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name other than isVisible.
     */
    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_[keyString]
    val isVisibleId: Int = R.id.visible_is_visible
    val isVisibleData: BooleanAttributeData = BooleanAttributeData(isVisibleId)
  }
}
