/*
 * Entity component carrying two Int attributes: the microgesture state and the changed
 * microgestures, each stored through an IntAttribute delegate under its R.id key. The companion
 * supplies registration metadata (counts per primitive type, keys, types, names and a name-to-id
 * lookup), all listed in the same attribute order. MicrogesturesSystem reads both values as
 * bitmasks each frame to notify listeners.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class Microgestures(
    microgestureState: Int = 0,
    changedMicrogestures: Int = 0,
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * MicrogesturesSystem treats this as a bitmask in which a set bit means that gesture is
   * currently active.
   */
  var microgestureState: Int by
      IntAttribute("microgestureState", microgestureStateId, this, microgestureState)
  /**
   * These are the flipped bits. A bit set here and in the state is a start, and a bit set here but
   * clear there is an end. For example, with changed 0b11 and state 0b01, bit 0 started and bit 1
   * ended.
   */
  var changedMicrogestures: Int by
      IntAttribute("changedMicrogestures", changedMicrogesturesId, this, changedMicrogestures)

  companion object : ComponentCompanion {
    override val id: Int = R.id.microgestures_class
    // Builds an instance with both attributes at 0.
    override val createDefaultInstance: () -> Microgestures = { Microgestures() }
    // AttributeTypeCounts per PrimitiveType
    val attributeTypeCounts_ = intArrayOf(2, 0, 0, 0)

    override fun attributeTypeCountAvailable(): Boolean = true

    // The count of 2 INT attributes matches the two entries in attributeKeys_ and attributeTypes_.
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    // All attribute ids for this type by attribute index (order by type)
    val attributeKeys_ =
        intArrayOf(
            R.id.microgestures_microgesture_state,
            R.id.microgestures_changed_microgestures,
        )

    override fun attributeKeys(): IntArray = attributeKeys_

    // AttributePrimitiveType by attribute index (order by type)
    val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal)

    override fun attributeTypes(): IntArray = attributeTypes_

    // Map for Attribute ID to Attribute RegisteredAttributeType and Name
    val attrMetaData_ =
        mapOf(
            R.id.microgestures_microgesture_state to
                Pair(RegisteredAttributeType.INT, "microgestureState"),
            R.id.microgestures_changed_microgestures to
                Pair(RegisteredAttributeType.INT, "changedMicrogestures"),
        )

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    // Used to map string Attribute names to their integer IDs
    val keyStringToKeyIntMap_ =
        mapOf(
            "microgestureState" to R.id.microgestures_microgesture_state,
            "changedMicrogestures" to R.id.microgestures_changed_microgestures,
        )

    // Returns null for any name other than the two attribute names, and matching is
    // case-sensitive.
    override fun keyStringToKeyIntMap(keyString: String): Int? =
        keyStringToKeyIntMap_.get(keyString)

    // These ids are the same keys the property delegates above use.
    val microgestureStateId = R.id.microgestures_microgesture_state
    val microgestureStateData = IntAttributeData(microgestureStateId)
    val changedMicrogesturesId = R.id.microgestures_changed_microgestures
    val changedMicrogesturesData = IntAttributeData(changedMicrogesturesId)
  }

  /**
   * Returns the companion's id, so every instance reports one shared type id.
   */
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = companionUnsafe()

  @Suppress("UNCHECKED_CAST")
  override fun companionUnsafe(): ComponentCompanion = Companion
}
