/*
 * Declares a component that holds two Vector2 values, min and max, which default to (0,0) and
 * (1,1). Each value is stored through a Vector2Attribute delegate keyed by R.id.quad_min or
 * R.id.quad_max. The companion object describes the component to the framework. It gives the type
 * id, parallel arrays of attribute keys and primitive types, a name-to-key map, a key-to-metadata
 * map and a factory for default instances. It also names Mesh.id as the one dependent.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

class Quad(
    min: Vector2 = Vector2(0f, 0f),
    max: Vector2 = Vector2(1f, 1f),
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching
  /**
   * Backed by a Vector2Attribute bound to key minId on this component and seeded with the
   * constructor argument; max works the same way with maxId.
   */
  var min: Vector2 by Vector2Attribute("min", minId, this, min)
  var max: Vector2 by Vector2Attribute("max", maxId, this, max)

  override fun typeID() = Quad.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.quad_class

    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 4, 0)

    /**
     * Kept in the same order as attributeTypes_, so index 0 pairs min with VECTOR2 and index 1
     * pairs max with VECTOR2.
     */
    val attributeKeys_: IntArray = intArrayOf(R.id.quad_min, R.id.quad_max)

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.VECTOR2.ordinal,
            AttributePrimitive.VECTOR2.ordinal,
        )

    /**
     * Empty because neither attribute is an enum.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf<Int, Class<out Enum<*>>>()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf<String, Int>(
            "min" to R.id.quad_min,
            "max" to R.id.quad_max,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf<Int, Pair<RegisteredAttributeType, String>>(
            R.id.quad_min to Pair(RegisteredAttributeType.VECTOR2, "min"),
            R.id.quad_max to Pair(RegisteredAttributeType.VECTOR2, "max"),
        )

    val URI: Uri = Uri.parse("mesh://quad")

    /**
     * Produces a Quad with min (0,0) and max (1,1).
     */
    override val createDefaultInstance: () -> Quad = {
      Quad()
    }

    override fun attributeTypeCountAvailable(): Boolean {
      return true
    }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    /**
     * Returns null for any name other than exactly "min" or "max", since map lookup is
     * case-sensitive.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_.get(keyString)
    }

    /**
     * Mesh.id is the only dependent component type listed.
     */
    override fun dependents(): Array<Int> {
      return arrayOf(Mesh.id)
    }

    val minId: Int = R.id.quad_min

    val maxId: Int = R.id.quad_max

    val minData: Vector2AttributeData = Vector2AttributeData(minId)

    val maxData: Vector2AttributeData = Vector2AttributeData(maxId)
  }
}
