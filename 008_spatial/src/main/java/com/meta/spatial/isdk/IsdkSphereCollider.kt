/*
 * Defines an ECS component holding one float, the sphere collider radius, which defaults to 0.05.
 * The companion object supplies the attribute tables the component system reads: key ids,
 * primitive types, name lookups and a factory for default instances. Each instance reserves one
 * attribute slot in its init block. The radius property then reads and writes slot 0 through a
 * FloatAttribute delegate keyed by the same radius id.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/**
 * A sphere collision setting which configures how ISDK handles Entity interaction.
 */
class IsdkSphereCollider
@JvmOverloads
constructor(
    radius: Float = 0.05f
) : ComponentBase() {

  companion object : ComponentCompanion {
    private val classId = R.id.isdk_sphere_collider_class

      /**
       * Holds one count, placed in the third slot, matching the single FLOAT entry in
       * attributeTypes_.
       */
      val attributeTypeCounts_ = intArrayOf(0, 0, 1, 0)

      val attributeKeys_ = intArrayOf(R.id.isdk_sphere_collider_radius)

      val attributeTypes_ = intArrayOf(AttributePrimitive.FLOAT.ordinal)

      val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

      val keyStringToKeyIntMap_ = mapOf<String, Int>("radius" to R.id.isdk_sphere_collider_radius)

      val attrMetaData_ = mapOf<Int, Pair<RegisteredAttributeType, String>>(R.id.isdk_sphere_collider_radius to Pair(RegisteredAttributeType.FLOAT, "radius") )

      val attributeNames_ = arrayOf("radius")

      /**
       * Builds an instance with no arguments, so it gets the 0.05 radius default.
       */
      override val createDefaultInstance: () -> IsdkSphereCollider = { -> IsdkSphereCollider() }

    override val id: Int
      get() = classId

    override fun attributeCount(): Int {
      return 1
    }

    override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Maps the radius key to slot 0; any other key returns -1 rather than throwing.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        R.id.isdk_sphere_collider_radius -> 0
        else -> -1
      }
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
     * Unknown names yield null, since this is a plain map lookup.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_.get(keyString)
    }

      val radiusId = R.id.isdk_sphere_collider_radius
      val radiusData = FloatAttributeData(radiusId)
  }

  override fun typeID(): Int = classId
  override fun companion(): ComponentCompanion = Companion
  override fun companionUnsafe(): ComponentCompanion? = Companion
    override var cachable: Boolean = CB_EnableCaching
    // Kotlin runs initializers in declaration order, so this one-slot layout exists before the
    // radius delegate below is built with index 0.
    init {
      initLayout(1)
  }
  /**
   * The radius of the sphere collider.
   */
  var radius by FloatAttribute(radiusId, this, 0, radius)
}
