/*
 * Defines a component that holds four boolean attributes. Each attribute is delegated to
 * BooleanAttribute, so reads and writes go through the component's attribute storage under an
 * integer key. The companion object publishes the schema: parallel key and type arrays, a
 * name-to-key map and per-key metadata, all built from the same four resource ids. Registration
 * code reads the schema through the ComponentCompanion overrides, and createDefaultInstance builds
 * an instance from the constructor defaults.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import kotlin.Pair

/**
 * With no arguments, three flags start true and handDistancePalm starts false, and
 * createDefaultInstance relies on these defaults.
 */
class IsdkGrabFilter(
    handContactPinch: Boolean = true,
    handDistancePinch: Boolean = true,
    handContactPalm: Boolean = true,
    handDistancePalm: Boolean = false
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Each delegate gets its name string, its key from the companion and the constructor value as
   * its initial value. The name must match the entries in keyStringToKeyIntMap_ and attrMetaData_.
   */
  var handContactPinch: Boolean by BooleanAttribute(
      "handContactPinch", handContactPinchId, this, handContactPinch)
  var handDistancePinch: Boolean by BooleanAttribute(
      "handDistancePinch", handDistancePinchId, this, handDistancePinch)
  var handContactPalm: Boolean by BooleanAttribute(
      "handContactPalm", handContactPalmId, this, handContactPalm)
  var handDistancePalm: Boolean by BooleanAttribute(
      "handDistancePalm", handDistancePalmId, this, handDistancePalm)

  /**
   * Returns the companion's id, so every instance reports the same type.
   */
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object Companion : ComponentCompanion {
    override val id: Int = R.id.isdk_grab_filter_class

    /**
     * Only the first slot is nonzero, and its 4 matches the four entries in attributeKeys_ and
     * attributeTypes_.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(4, 0, 0, 0)

    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.isdk_grab_filter_hand_contact_pinch,
            R.id.isdk_grab_filter_hand_distance_pinch,
            R.id.isdk_grab_filter_hand_contact_palm,
            R.id.isdk_grab_filter_hand_distance_palm)

    /**
     * Index i here describes attributeKeys_[i]. The boolean flags are registered as INT
     * primitives, which matches the INT tag in attrMetaData_.
     */
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "handContactPinch" to R.id.isdk_grab_filter_hand_contact_pinch,
            "handDistancePinch" to R.id.isdk_grab_filter_hand_distance_pinch,
            "handContactPalm" to R.id.isdk_grab_filter_hand_contact_palm,
            "handDistancePalm" to R.id.isdk_grab_filter_hand_distance_palm)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.isdk_grab_filter_hand_contact_pinch to
                (RegisteredAttributeType.INT to "handContactPinch"),
            R.id.isdk_grab_filter_hand_distance_pinch to
                (RegisteredAttributeType.INT to "handDistancePinch"),
            R.id.isdk_grab_filter_hand_contact_palm to
                (RegisteredAttributeType.INT to "handContactPalm"),
            R.id.isdk_grab_filter_hand_distance_palm to
                (RegisteredAttributeType.INT to "handDistancePalm"))

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name other than the four attribute names.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override val createDefaultInstance: () -> IsdkGrabFilter = { IsdkGrabFilter() }

    /**
     * These ids give callers each attribute's key without needing an instance, and they are the
     * same keys the delegates and schema tables use.
     */
    val handContactPinchId: Int = R.id.isdk_grab_filter_hand_contact_pinch
    val handDistancePinchId: Int = R.id.isdk_grab_filter_hand_distance_pinch
    val handContactPalmId: Int = R.id.isdk_grab_filter_hand_contact_palm
    val handDistancePalmId: Int = R.id.isdk_grab_filter_hand_distance_palm

    /**
     * Each holds only its matching key, so it can refer to that attribute without an instance.
     */
    val handContactPinchData: BooleanAttributeData = BooleanAttributeData(handContactPinchId)
    val handDistancePinchData: BooleanAttributeData = BooleanAttributeData(handDistancePinchId)
    val handContactPalmData: BooleanAttributeData = BooleanAttributeData(handContactPalmId)
    val handDistancePalmData: BooleanAttributeData = BooleanAttributeData(handDistancePalmId)
  }
}
