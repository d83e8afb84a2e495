/*
 * An entity component that stores one long attribute, anchorHandle. The companion gives the
 * registry the component id, a default factory and matching tables for the attribute's key,
 * primitive type, name and metadata.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.LongAttribute
import com.meta.spatial.core.LongAttributeData
import com.meta.spatial.core.RegisteredAttributeType

public class TrackedKeyboard(anchorHandle: Long = 0) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching
  /**
   * Reads and writes go through a LongAttribute registered under anchorHandleId, not through a
   * plain backing field. The constructor argument supplies the starting value.
   */
  public var anchorHandle: Long by LongAttribute("anchorHandle", anchorHandleId, this, anchorHandle)


  override fun companion(): ComponentCompanion {
        return Companion
  }
  override fun companionUnsafe(): ComponentCompanion? {
        return Companion
  }
  /**
   * The id comes from the companion, the same value that companion() reports.
   */
  override fun typeID(): Int {
        return id
  }
  public companion object : ComponentCompanion {
    public override val id: Int = R.id.tracked_keyboard_class
    public override fun attributeTypeCountAvailable(): Boolean = true


    public override fun attributeTypeCounts() = attributeTypeCounts_
    public override fun attributeKeys() = attributeKeys_
    public override fun attributeTypes() = attributeTypes_
    public override fun attributeMetaData() = attrMetaData_
    public override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_
    public override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    public val attributeTypeCounts_: IntArray = intArrayOf(0, 1, 0, 0)

    /**
     * attributeKeys_ and attributeTypes_ are parallel, so index 0 pairs the anchor-handle key with
     * LONG. Any added attribute must be inserted at the same index in both arrays.
     */
    public val attributeKeys_: IntArray = intArrayOf(R.id.tracked_keyboard_anchor_handle)

    public val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.LONG.ordinal)

    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

    /**
     * This map and attrMetaData_ must use the same string as the delegate on the property.
     */
    public val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
      "anchorHandle" to R.id.tracked_keyboard_anchor_handle)

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.tracked_keyboard_anchor_handle to Pair(RegisteredAttributeType.LONG, "anchorHandle"))

    /**
     * Default instances start with anchorHandle 0.
     */
    override val createDefaultInstance: () -> TrackedKeyboard = { TrackedKeyboard() }

    public val anchorHandleId: Int = R.id.tracked_keyboard_anchor_handle
    public val anchorHandleData: LongAttributeData  = LongAttributeData(anchorHandleId)
  }
}
