/*
 * A component holding a single entity-typed attribute, the root entity of a GLXF scene. The
 * property reads and writes through an EntityAttribute delegate keyed by rootEntityId, while the
 * companion object describes that one attribute to the component system by key, primitive type,
 * name and per-slot counts. The companion's arrays and maps must stay consistent with each other
 * whenever an attribute is added or changed.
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

/**
 * A component referencing the root entity of a GLXF scene.
 *
 * @param rootEntity The root entity.
 */
class GLXFRoot(rootEntity: Entity = Entity.nullEntity()) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * The constructor argument is the initial value, so a default-constructed GLXFRoot points at
   * Entity.nullEntity().
   */
  var rootEntity: Entity by EntityAttribute("rootEntity", rootEntityId, this, rootEntity)

  companion object : ComponentCompanion {
    override val id: Int = R.id.glxfroot_class
    // The counts sum to one, matching the single entry in attributeKeys_ and attributeTypes_;
    // adding an attribute means updating all three together.
    val attributeTypeCounts_: IntArray = intArrayOf(0, 1, 0, 0)
    val attributeKeys_: IntArray = intArrayOf(R.id.glxfroot_root_entity)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.ENTITY.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("rootEntity" to R.id.glxfroot_root_entity)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.glxfroot_root_entity to Pair(RegisteredAttributeType.ENTITY, "rootEntity"))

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

    // An unregistered name yields null, since only "rootEntity" is in the map.
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    // Instances made this way start with the null entity as root.
    override val createDefaultInstance: () -> GLXFRoot = { GLXFRoot() }

    val rootEntityId: Int = R.id.glxfroot_root_entity
    val rootEntityData: EntityAttributeData = EntityAttributeData(rootEntityId)
  }

  override fun typeID(): Int {
    return Companion.id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion? {
    return Companion
  }
}
