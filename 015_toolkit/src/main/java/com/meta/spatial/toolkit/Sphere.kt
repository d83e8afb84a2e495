/*
 * Sphere is a component holding one float attribute, radius, which defaults to 0.5f. Its companion
 * object supplies the registration data the component system reads: a type id, parallel arrays of
 * attribute counts, keys and types, maps from names and keys to metadata, and a factory for
 * default instances. The radius property reads and writes through a FloatAttribute under radiusId.
 * The companion also exposes a mesh URI and names Mesh as a dependent.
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

class Sphere(radius: Float = 0.5f) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Stores the value through the FloatAttribute delegate under radiusId. The constructor argument
   * only seeds the initial value.
   */
  var radius: Float by FloatAttribute("radius", radiusId, this, radius)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.sphere_class

    /**
     * These counts sum to one, which matches the single key in attributeKeys_ and its type in
     * attributeTypes_. Keep all three arrays in step when adding an attribute.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 1, 0)

    val attributeKeys_: IntArray = intArrayOf(R.id.sphere_radius)

    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.FLOAT.ordinal)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    /**
     * Only the name "radius" resolves. Any other name gives null from keyStringToKeyIntMap.
     */
    val keyStringToKeyIntMap_: Map<String, Int?> =
        mapOf(
            "radius" to R.id.sphere_radius,
        )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.sphere_radius to Pair(RegisteredAttributeType.FLOAT, "radius"),
        )

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val URI: Uri = Uri.parse("mesh://sphere")

    override val createDefaultInstance: () -> Sphere = { Sphere() }

    /**
     * Returns Mesh.id as the only dependent.
     */
    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    val radiusId: Int = R.id.sphere_radius

    val radiusData: FloatAttributeData = FloatAttributeData(radiusId)
  }
}
