/*
 * Defines a component with a single enum attribute, a SoundfieldOrientationType that defaults to
 * POSITION. The property reads and writes through EnumAttribute under the typeId key. The
 * companion describes that one key in several parallel tables: counts, keys, primitive types, enum
 * class, name lookup and metadata. All of these tables must change together if an attribute is
 * added.
 */
package com.meta.spatial.spatialaudio

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/**
 * `soundfield_orientation`
 * - type: EnumAttribute<SoundfieldOrientationType>
 */
public class SoundfieldOrientation(
    type: SoundfieldOrientationType = SoundfieldOrientationType.POSITION
) : ComponentBase() {
  /**
   * The constructor argument is passed to the delegate as its starting value, and the same typeId
   * key appears in every companion table.
   */
  public var type: SoundfieldOrientationType by
      EnumAttribute("type", typeId, this, SoundfieldOrientationType::class.java, type)
  public override var cachable: Boolean = CB_EnableCaching

  public override fun typeID(): Int = Companion.id

  public override fun companion(): ComponentCompanion = Companion

  public override fun companionUnsafe(): ComponentCompanion? = Companion

  public companion object : ComponentCompanion {
    public override val id: Int = R.id.soundfield_orientation_class

    public override fun attributeTypeCountAvailable(): Boolean = true

    public override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    public override fun attributeKeys(): IntArray = attributeKeys_

    public override fun attributeTypes(): IntArray = attributeTypes_

    public override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    public override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    public override fun keyStringToKeyIntMap(keyString: String): Int? =
        keyStringToKeyIntMap_[keyString]

    /**
     * Creates an instance holding the POSITION default.
     */
    public override val createDefaultInstance: () -> SoundfieldOrientation = {
      SoundfieldOrientation()
    }

    public val typeId: Int = R.id.soundfield_orientation_type
    public val typeData: EnumAttributeData = EnumAttributeData(typeId)

    /**
     * The single enum attribute is counted in the first of four counters, and attributeTypes_
     * records it under the INT primitive.
     */
    public val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 0)

    public val attributeKeys_: IntArray = intArrayOf(R.id.soundfield_orientation_type)

    public val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal)

    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.soundfield_orientation_type to SoundfieldOrientationType::class.java)

    /**
     * Resolves the property name "type" to the key used in attributeKeys_. Any other name makes
     * keyStringToKeyIntMap return null.
     */
    public val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("type" to R.id.soundfield_orientation_type)

    /**
     * Pairs the same key with the INT registered type and the name "type".
     */
    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.soundfield_orientation_type to Pair(RegisteredAttributeType.INT, "type"))
  }
}
