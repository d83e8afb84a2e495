package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

/**
 * Component for scaling an entity in 3D space.
 *
 * **Use for:** Uniform or non-uniform scaling of entities and geometry.
 *
 * @property scale The scale factor for each axis (x, y, z). Default is Vector3(1, 1, 1) (no scaling).
 *
 * ## Example Usage
 * ```kotlin
 * // Uniform scaling (double size)
 * entity.setComponent(Scale(Vector3(2f, 2f, 2f)))
 *
 * // Non-uniform scaling (stretch to shape)
 * entity.setComponent(Scale(Vector3(1f, 0.5f, 2f)))
 * ```
 */
class Scale(scale: Vector3 = Vector3(1f, 1f, 1f)) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  /**
   * Backed by the attribute stored under scaleId; the constructor argument is only the initial
   * value.
   */
  var scale: Vector3 by Vector3Attribute("scale", scaleId, this, scale)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.scale_class

    /**
     * Keep in step with attributeKeys_, attributeTypes_ and attrMetaData_ when attributes are
     * added or removed.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 3, 0)

    /**
     * attributeKeys_ and attributeTypes_ are parallel: index i of each describes the same
     * attribute.
     */
    val attributeKeys_: IntArray = intArrayOf(R.id.scale_scale)

    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.VECTOR3.ordinal)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("scale" to R.id.scale_scale)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.scale_scale to Pair(RegisteredAttributeType.VECTOR3, "scale"))

    /**
     * Default instance has unit scale (1, 1, 1), which leaves the entity's size unchanged.
     */
    override val createDefaultInstance: () -> Scale = { Scale() }

    val scaleId: Int = R.id.scale_scale

    val scaleData: Vector3AttributeData = Vector3AttributeData(scaleId)

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any key other than "scale".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }
}
