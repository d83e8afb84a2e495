/*
 * A component that stores two strings (name, type) and two Vector3 values (offset, extents) as
 * engine attributes keyed by resource ids. Each property delegates its reads and writes to an
 * attribute object bound to this instance. The companion supplies the registration data for the
 * type: its id, a default factory, parallel key and type arrays, per-key metadata and a lookup
 * from key string to key id.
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

class SceneVolume(
    name: String = "",
    type: String = "",
    offset: Vector3 = Vector3(0f, 0f, 0f),
    extents: Vector3 = Vector3(0f, 0f, 0f)
) : ComponentBase() {
  /**
   * The constructor argument is only the initial value; later reads and writes go through the
   * delegate under nameId.
   */
  var name: String by StringAttribute("name", nameId, this, name)
  var type: String by StringAttribute("type", typeId, this, type)
  var offset: Vector3 by Vector3Attribute("offset", offsetId, this, offset)
  var extents: Vector3 by Vector3Attribute("extents", extentsId, this, extents)

  /**
   * Takes its value from the shared CB_EnableCaching flag rather than a per-instance choice.
   */
  override var cachable: Boolean = CB_EnableCaching

  override fun companion(): ComponentCompanion {
    return Companion
  }

  /**
   * Returns the same companion as companion(), so it never yields null here.
   */
  override fun companionUnsafe(): ComponentCompanion? {
    return Companion
  }

  override fun typeID(): Int {
    return Companion.id
  }

  companion object : ComponentCompanion {
    override val id: Int = R.id.scene_volume_class
    override val createDefaultInstance: () -> SceneVolume = { SceneVolume() }
    /**
     * The same array object is handed back on every attributeTypeCounts() call.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 6, 2)

    override fun attributeTypeCountAvailable(): Boolean {
      return true
    }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    /**
     * Parallel to attributeTypes_: the key at index i has the type at index i, so name (0) is
     * STRING and offset (2) is VECTOR3; reordering one array requires reordering the other.
     */
    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.scene_volume_name,
            R.id.scene_volume_type,
            R.id.scene_volume_offset,
            R.id.scene_volume_extents)

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal)

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    /**
     * The string for each key matches keyStringToKeyIntMap_, so a key id can be mapped to its name
     * and back.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.scene_volume_name to Pair(RegisteredAttributeType.STRING, "name"),
            R.id.scene_volume_type to Pair(RegisteredAttributeType.STRING, "type"),
            R.id.scene_volume_offset to Pair(RegisteredAttributeType.VECTOR3, "offset"),
            R.id.scene_volume_extents to Pair(RegisteredAttributeType.VECTOR3, "extents"))

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    /**
     * Empty because none of the four attributes is an enum.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf<Int, Class<out Enum<*>>>()

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "name" to R.id.scene_volume_name,
            "type" to R.id.scene_volume_type,
            "offset" to R.id.scene_volume_offset,
            "extents" to R.id.scene_volume_extents)

    /**
     * Gives null for any unknown name; for example "offset" yields R.id.scene_volume_offset and
     * "size" yields null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_.get(keyString)
    }

    /**
     * These ids are the ones the property delegates above use, so they must match attributeKeys_.
     */
    val nameId: Int = R.id.scene_volume_name
    val typeId: Int = R.id.scene_volume_type
    val offsetId: Int = R.id.scene_volume_offset
    val extentsId: Int = R.id.scene_volume_extents

    /**
     * One data descriptor per attribute, each built from that attribute's id.
     */
    val nameData = StringAttributeData(nameId)
    val typeData = StringAttributeData(typeId)
    val offsetData = Vector3AttributeData(offsetId)
    val extentsData = Vector3AttributeData(extentsId)
  }
}
