/*
 * Defines an entity component with one enum setting, the MeshCollision mode the hit tester uses,
 * which defaults to LineTest. The value is held by an EnumAttribute keyed by R.id.mesh_hittable.
 * The companion publishes that key's type, enum class and string name, so the value can be stored
 * as an INT, read back, and looked up by name.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/** Indicates that an entity can be targeted by the hit tester, using the given [MeshCollision]. */
public class Hittable(
    hittable: MeshCollision = MeshCollision.LineTest,
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Reads and writes go through the delegate under hittableId, and the constructor argument only
   * sets its starting value.
   */
  public var hittable: MeshCollision by
      EnumAttribute("hittable", hittableId, this, MeshCollision::class.java, hittable)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    override val id = R.id.hittable_class

    /**
     * Counts one attribute in the first slot, which matches the single key in attributeKeys_ and
     * the single INT type in attributeTypes_; these arrays line up by index.
     */
    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)
    val attributeKeys_ = intArrayOf(R.id.mesh_hittable)
    val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)
    /**
     * Lets the stored INT for this key be turned back into a MeshCollision constant.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.mesh_hittable to MeshCollision::class.java)
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("hittable" to R.id.mesh_hittable)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.mesh_hittable to Pair(RegisteredAttributeType.INT, "hittable"))

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name other than "hittable".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override val createDefaultInstance: () -> Hittable = { Hittable() }

    val hittableId = R.id.mesh_hittable
    val hittableData = EnumAttributeData(hittableId)
  }
}
