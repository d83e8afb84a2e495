/*
 * Defines an entity component that holds a plane's width and depth as float attributes, each
 * defaulting to 1. Reads and writes of the properties go through FloatAttribute delegates keyed by
 * ids from the companion. The companion supplies what the ComponentCompanion interface asks for:
 * attribute keys, primitive types, name-to-key lookup and metadata. It also names Mesh as a
 * dependent.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class Plane(width: Float = 1.0f, depth: Float = 1.0f) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Each delegate gets the attribute name, its id from the companion and the constructor argument
   * as its initial value; depth follows the same pattern.
   */
  var width: Float by FloatAttribute("width", widthId, this, width)
  var depth: Float by FloatAttribute("depth", depthId, this, depth)

  override fun typeID() = classId

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion? {
    return Companion
  }

  companion object : ComponentCompanion {
    private val classId = R.id.plane_class

    override val id: Int get() = classId

    override fun attributeTypeCountAvailable(): Boolean = true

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

    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    /**
     * Lists Mesh's id as this component's only dependent.
     */
    override fun dependents() = arrayOf(Mesh.id)

    /**
     * Builds the default instance, with both dimensions set to 1.0.
     */
    override val createDefaultInstance: () -> Plane = { Plane() }

    val URI: Uri = Uri.parse("mesh://plane")

    /**
     * attributeKeys_ and attributeTypes_ hold one entry per attribute in the same order, width
     * then depth. Adding an attribute means extending both arrays, plus the name and metadata
     * maps.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 2, 0)

    val attributeKeys_: IntArray = intArrayOf(R.id.plane_width, R.id.plane_depth)

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
        )

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "width" to (R.id.plane_width),
            "depth" to (R.id.plane_depth),
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.plane_width to Pair(RegisteredAttributeType.FLOAT, "width"),
            R.id.plane_depth to Pair(RegisteredAttributeType.FLOAT, "depth"),
        )

    val widthId = R.id.plane_width
    val depthId = R.id.plane_depth

    val widthData = FloatAttributeData(widthId)
    val depthData = FloatAttributeData(depthId)
  }
}
