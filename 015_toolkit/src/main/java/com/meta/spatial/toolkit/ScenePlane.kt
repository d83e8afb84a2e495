/*
 * Defines an entity component for a plane with a name, a type string, an offset vector and an
 * extents vector. Each value is stored through an attribute delegate keyed by a resource id. The
 * companion object holds the schema the runtime reads: parallel arrays of attribute keys and
 * primitive types, a name-to-key map, and a key-to-type-and-name map. Instance delegates read
 * their keys from the companion.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

/**
 * The default arguments give empty strings and zero vectors, which is also what
 * createDefaultInstance produces.
 */
public class ScenePlane(
    name: String = "",
    type: String = "",
    offset: Vector3 = Vector3(0f, 0f, 0f),
    extents: Vector3 = Vector3(0f, 0f, 0f),
) : ComponentBase() {
  public override var cachable: Boolean = CB_EnableCaching

  /**
   * Each delegate pairs the attribute name with its companion id; that name must match the keys in
   * keyStringToKeyIntMap_ and attrMetaData_ so lookups by name agree.
   */
  var name: String by StringAttribute("name", nameId, this, name)
  var type: String by StringAttribute("type", typeId, this, type)
  var offset: Vector3 by Vector3Attribute("offset", offsetId, this, offset)
  var extents: Vector3 by Vector3Attribute("extents", extentsId, this, extents)

  /**
   * typeID and the companion's id both return classId, so an instance and its companion report the
   * same type.
   */
  override fun typeID(): Int = ScenePlane.classId

  override fun companion(): ComponentCompanion = ScenePlane

  public override fun companionUnsafe(): ComponentCompanion? = ScenePlane

  public companion object : ComponentCompanion {
    private val classId: Int = R.id.scene_plane_class
    public override val id: Int get() = classId

    public val attributeTypeCounts_: kotlin.IntArray =
        intArrayOf(
            0,
            0,
            6,
            2,
        )

    override fun attributeTypeCountAvailable(): Boolean = true

    /**
     * Index i here lines up with index i of attributeTypes_, so adding or reordering an attribute
     * means editing both arrays in step.
     */
    public val attributeKeys_: kotlin.IntArray =
        intArrayOf(
            R.id.scene_plane_name,
            R.id.scene_plane_type,
            R.id.scene_plane_offset,
            R.id.scene_plane_extents,
        )

    public val attributeTypes_: kotlin.IntArray =
        intArrayOf(
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
        )

    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

    public val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "name" to R.id.scene_plane_name,
            "type" to R.id.scene_plane_type,
            "offset" to R.id.scene_plane_offset,
            "extents" to R.id.scene_plane_extents,
        )

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.scene_plane_name to Pair(RegisteredAttributeType.STRING, "name"),
            R.id.scene_plane_type to Pair(RegisteredAttributeType.STRING, "type"),
            R.id.scene_plane_offset to Pair(RegisteredAttributeType.VECTOR3, "offset"),
            R.id.scene_plane_extents to Pair(RegisteredAttributeType.VECTOR3, "extents"),
        )

    override fun attributeTypeCounts(): kotlin.IntArray = attributeTypeCounts_

    override fun attributeKeys(): kotlin.IntArray = attributeKeys_

    override fun attributeTypes(): kotlin.IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * An unknown attribute name returns null rather than throwing.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * The runtime gets a blank component from this factory without passing any constructor values.
     */
    override val createDefaultInstance: () -> ScenePlane = { -> ScenePlane() }

    public val nameId: Int = R.id.scene_plane_name
    public val typeId: Int = R.id.scene_plane_type
    public val offsetId: Int = R.id.scene_plane_offset
    public val extentsId: Int = R.id.scene_plane_extents

    /**
     * Companion properties initialize in source order, so these holders must stay below the id
     * fields they read; placed above them, they would see 0.
     */
    public val nameData: StringAttributeData = StringAttributeData(nameId)
    public val typeData: StringAttributeData = StringAttributeData(typeId)
    public val offsetData: Vector3AttributeData = Vector3AttributeData(offsetId)
    public val extentsData: Vector3AttributeData = Vector3AttributeData(extentsId)
  }
}
