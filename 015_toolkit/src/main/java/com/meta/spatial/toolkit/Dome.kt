/*
 * Defines an entity component carrying one float attribute, radius, which defaults to 950. The
 * companion object holds fixed metadata: the type id, parallel key and type arrays, a name-to-key
 * map and per-key metadata. The overrides return these stored values directly. Each instance reads
 * and writes radius through a FloatAttribute delegate keyed by radiusId. dependents lists Mesh.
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

class Dome(radius: Float = 950.0f) : ComponentBase() {

  companion object : ComponentCompanion {
    override val id: Int = R.id.dome_class

    // Per attribute primitive type, how many attributes of that type the component has
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 1, 0)
    /**
     * attributeKeys_ and attributeTypes_ are parallel, so entry i of each describes the same
     * attribute and both must change together.
     */
    val attributeKeys_: IntArray = intArrayOf(R.id.dome_radius)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.FLOAT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("radius" to R.id.dome_radius)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.dome_radius to Pair(RegisteredAttributeType.FLOAT, "radius"))

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name other than "radius".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val URI: Uri = Uri.parse("mesh://dome")
    override val createDefaultInstance: () -> Dome = { Dome() }

    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    val radiusId: Int = R.id.dome_radius

    val radiusData: FloatAttributeData = FloatAttributeData(id = radiusId)
  }

  override var cachable: Boolean = CB_EnableCaching

  /**
   * The constructor argument is the delegate's initial value.
   */
  var radius: Float by FloatAttribute(name = "radius", key = radiusId, component = this, radius)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion
}
