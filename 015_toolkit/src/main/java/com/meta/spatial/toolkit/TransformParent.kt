/*
 * Defines a component that stores one entity-valued attribute, keyed by
 * R.id.transform_parent_entity under the name "entity". The companion supplies the schema the
 * framework reads about that single attribute: parallel key and type arrays, a per-category count
 * array, a string-to-key lookup and metadata pairs. Instances read and write the value through the
 * EntityAttribute delegate, which uses the same name and key.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class TransformParent(entity: Entity = Entity.nullEntity()) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = R.id.transform_parent_class

    override val createDefaultInstance: () -> TransformParent = { TransformParent() }

    /**
     * Only one slot holds 1, matching the single attribute declared below. The arrays and maps in
     * this companion describe the same attribute, so they must be changed together if an attribute
     * is added.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 1, 0, 0)

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.transform_parent_entity,
        )

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.ENTITY.ordinal,
        )

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun attributeTypeCountAvailable(): Boolean {
      return true
    }

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("entity" to (R.id.transform_parent_entity))

    /**
     * Returns null for any name other than "entity".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            (R.id.transform_parent_entity to (RegisteredAttributeType.ENTITY to "entity")),
        )

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    val entityId = R.id.transform_parent_entity

    val entityData = EntityAttributeData(entityId)
  }

  override var cachable = CB_EnableCaching

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion? {
    return Companion
  }

  /**
   * The delegate binds this property to key entityId. The constructor argument,
   * Entity.nullEntity() by default, is the initial value.
   */
  var entity: Entity by EntityAttribute("entity", entityId, this, entity)
}
