/*
 * Defines a box collider component with two Vector3 attributes, size and offset, whose values are
 * held by Vector3Attribute delegates given slot indices from the companion. The companion holds
 * the component's metadata as parallel tables keyed by resource ids: keys, types, names and a
 * key-to-index map, which must all list size before offset. New instances default to a 0.1 cube
 * with no offset.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

/**
 * This component defines a box shape for collision detection, specified by its size and offset.
 *
 * @property size The dimensions of the box.
 * @property offset The offset position of the box relative to the entity.
 * @property cachable Indicates whether this component is eligible for caching.
 */
class IsdkBoxCollider
/**
 * Generates Java constructors that take no arguments, size alone, or size and offset.
 */
@JvmOverloads
constructor(
    size: Vector3 = Vector3(0.1f, 0.1f, 0.1f),
    offset: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  // Init blocks and property initializers run in declaration order, so initLayout receives an
  // attributeCount() of 2 before either Vector3Attribute delegate below is built.
  init {
    initLayout(attributeCount())
  }

  // The constructor argument only seeds the delegate; keyToIndex gives slot 0 here and 1 for
  // offset.
  var size: Vector3 by
      Vector3Attribute(
          R.id.isdk_box_collider_size,
          this,
          IsdkBoxCollider.keyToIndex(R.id.isdk_box_collider_size),
          size,
      )

  var offset: Vector3 by
      Vector3Attribute(
          R.id.isdk_box_collider_offset,
          this,
          IsdkBoxCollider.keyToIndex(R.id.isdk_box_collider_offset),
          offset,
      )

  override fun typeID(): Int {
    return IsdkBoxCollider.id
  }

  override fun companion(): ComponentCompanion {
    return IsdkBoxCollider.Companion
  }

  override fun companionUnsafe(): ComponentCompanion? {
    return IsdkBoxCollider.Companion
  }

  companion object : ComponentCompanion {

    override val id: Int = R.id.isdk_box_collider_class

    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 6, 0)

    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.isdk_box_collider_size,
            R.id.isdk_box_collider_offset,
        )

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
        )

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "size" to R.id.isdk_box_collider_size,
            "offset" to R.id.isdk_box_collider_offset,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.isdk_box_collider_size to Pair(RegisteredAttributeType.VECTOR3, "size"),
            R.id.isdk_box_collider_offset to Pair(RegisteredAttributeType.VECTOR3, "offset"),
        )

    override fun attributeCount(): Int = 2

    val attributeNames_: Array<String> = arrayOf("size", "offset")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Returns the slot that matches each key's position in attributeKeys_, attributeTypes_ and
     * attributeNames_; any other key, including another component's id, gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.isdk_box_collider_size -> 0
          R.id.isdk_box_collider_offset -> 1
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Looks up by attribute name, so "size" gives the size key, while an unknown or differently
     * cased name gives null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Calls the no-argument overload, so the result has size (0.1, 0.1, 0.1) and offset (0, 0, 0).
     */
    override val createDefaultInstance: () -> IsdkBoxCollider = { IsdkBoxCollider() }

    val sizeId: Int = R.id.isdk_box_collider_size

    val offsetId: Int = R.id.isdk_box_collider_offset

    val sizeData: Vector3AttributeData =
        Vector3AttributeData(
            R.id.isdk_box_collider_size,
        )

    val offsetData: Vector3AttributeData =
        Vector3AttributeData(
            R.id.isdk_box_collider_offset,
        )
  }
}
