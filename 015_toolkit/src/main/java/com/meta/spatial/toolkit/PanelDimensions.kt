/*
 * Declares an entity component that holds one Vector2 attribute, dimensions, which defaults to
 * 0.75 by 1.0. Its companion supplies the metadata the component framework uses to register it and
 * look it up. The property is delegated to Vector2Attribute under dimensionsId, so reads and
 * writes go through that attribute instead of a backing field. The companion's maps and arrays
 * each describe that same single attribute by key id, primitive type and string name, so they must
 * stay consistent with each other.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

public class PanelDimensions(
    dimensions: Vector2 = Vector2(0.75f, 1.0f),
) : ComponentBase() {
  override fun typeID(): Int = PanelDimensions.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  override var cachable: Boolean = CB_EnableCaching

  /**
   * The constructor argument is passed to the delegate as the attribute's starting value, under
   * the key in dimensionsId.
   */
  public var dimensions: Vector2 by Vector2Attribute("dimensions", dimensionsId, this, dimensions)

  public companion object : ComponentCompanion {
    override val id: Int = R.id.panel_dimensions_class

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_.get(keyString)

    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    // Only the string "dimensions" resolves, so keyStringToKeyIntMap returns null for any other
    // key.
    public val keyStringToKeyIntMap_: Map<String, Int> = mapOf("dimensions" to R.id.panel_dimensions_dimensions)

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.panel_dimensions_dimensions to Pair(RegisteredAttributeType.VECTOR2, "dimensions"))

    public val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 2, 0)

    // attributeKeys_ and attributeTypes_ are read in parallel: index 0 pairs the dimensions id
    // with the VECTOR2 ordinal.
    public val attributeKeys_: IntArray = intArrayOf(R.id.panel_dimensions_dimensions)

    public val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.VECTOR2.ordinal)

    // Builds an instance with the 0.75 by 1.0 default dimensions.
    override val createDefaultInstance: () -> PanelDimensions = {
      PanelDimensions()
    }

    public val dimensionsId: Int = R.id.panel_dimensions_dimensions

    public val dimensionsData: Vector2AttributeData = Vector2AttributeData(dimensionsId)
  }
}
