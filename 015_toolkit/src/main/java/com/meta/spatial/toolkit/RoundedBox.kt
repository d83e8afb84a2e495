/*
 * Defines a component that describes a box with rounded edges by two corner positions and a
 * per-axis radius, all stored as Vector3 attributes. Each property delegates to a Vector3Attribute
 * keyed by an id from the companion, so reads and writes go through the component's attribute
 * storage rather than plain fields. The companion holds the registration metadata that the
 * framework reads through ComponentCompanion methods: type id, attribute keys and types,
 * name-to-id lookup and type counts. It also holds a mesh URI and a default-instance factory, and
 * it lists Mesh as a dependent.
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
 * With the defaults, the box runs from the origin to (1,1,1) with a radius of 0.1 on every axis.
 * The constructor arguments only seed the attribute delegates' initial values.
 */
public class RoundedBox(
  // minimum vertex position
  min: Vector3 = Vector3(0.0f,0.0f,0.0f),
  // maximum vertex position
  max: Vector3 = Vector3(1.0f,1.0f,1.0f),
  // box radius in x,y,z dimension
  radius: Vector3 = Vector3(0.1f,0.1f,0.1f),
) : ComponentBase() {

  /**
   * Caching follows the shared CB_EnableCaching flag rather than a choice made per component.
   */
  public override var cachable: Boolean = CB_EnableCaching

  public override fun typeID(): Int {
    return classId
  }

  public override fun companion(): ComponentCompanion {
    return RoundedBox
  }
  /**
   * This returns the same non-null companion as companion(), even though the return type allows
   * null.
   */
  public override fun companionUnsafe(): ComponentCompanion? {
    return RoundedBox
  }

  /**
   * The key ids come from the companion, which is fully initialized before any instance builds
   * these delegates.
   */
  public var min: Vector3 by Vector3Attribute("min", minId, this, min)
  public var max: Vector3 by Vector3Attribute("max", maxId, this, max)
  public var radius: Vector3 by Vector3Attribute("radius", radiusId, this, radius)
  public companion object : ComponentCompanion {

    private val classId: Int = R.id.rounded_box_class

    public val attributeTypeCounts_: IntArray = intArrayOf(0,0,9,0,)
    // attributeKeys_ and attributeTypes_ are parallel arrays, so the entry at index i of one
    // describes the entry at index i of the other. Reordering one without the other pairs keys
    // with the wrong types.
    public val attributeKeys_: IntArray = intArrayOf(R.id.rounded_box_min,R.id.rounded_box_max,R.id.rounded_box_radius,)
    public val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.VECTOR3.ordinal,AttributePrimitive.VECTOR3.ordinal,AttributePrimitive.VECTOR3.ordinal,)
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    // The names here must match the names given to the delegates and to attrMetaData_. An unknown
    // name returns null from keyStringToKeyIntMap.
    public val keyStringToKeyIntMap_ : Map<String, Int> = mapOf("min" to R.id.rounded_box_min, "max" to R.id.rounded_box_max, "radius" to R.id.rounded_box_radius,)

    // This maps each attribute id to its registered type and name for lookup by id.
    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
    R.id.rounded_box_min to Pair(RegisteredAttributeType.VECTOR3, "min"),
    R.id.rounded_box_max to Pair(RegisteredAttributeType.VECTOR3, "max"),
    R.id.rounded_box_radius to Pair(RegisteredAttributeType.VECTOR3, "radius"),
    )

    // The URI is parsed once, when the companion is initialized.
    public val URI: Uri = Uri.parse("mesh://roundedbox")

    // Each call creates a fresh RoundedBox with the default unit-box values.
    override val createDefaultInstance: () -> RoundedBox = { RoundedBox() }

    public override val id: Int
      get() = classId

    // Returning true tells the framework to take counts from attributeTypeCounts().
    public override fun attributeTypeCountAvailable(): Boolean {
      return true
    }

    public override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    public override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    public override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    public override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    public override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    public override fun keyStringToKeyIntMap(keyString: String) : Int? {
      return keyStringToKeyIntMap_[keyString]
    }


    // This builds a new array on each call, holding only Mesh.id.
    public override fun dependents():  Array<@JvmSuppressWildcards Int> {
      return arrayOf(
        Mesh.id
      )
     }


    public val minId: Int = R.id.rounded_box_min
    public val maxId: Int = R.id.rounded_box_max
    public val radiusId: Int = R.id.rounded_box_radius
    // These data wrappers use the same ids as the property delegates, so both refer to the same
    // attributes.
    public val minData : Vector3AttributeData = Vector3AttributeData(minId )
    public val maxData : Vector3AttributeData = Vector3AttributeData(maxId )
    public val radiusData : Vector3AttributeData = Vector3AttributeData(radiusId )
  }
}
