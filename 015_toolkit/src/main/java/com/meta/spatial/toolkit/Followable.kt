/*
 * Followable declares a component with eight stored attributes: target, offset, minAngle,
 * maxAngle, type, tolerance, speed and active. Each property is delegated to an attribute object
 * that takes its string name, its id from the companion, the owning component and an initial
 * value. The companion describes those same eight attributes in parallel tables: ids, primitive
 * types, names, enum classes and metadata. Those tables must stay consistent with each other and
 * with the delegates.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.Pose
import com.meta.spatial.core.PoseAttribute
import com.meta.spatial.core.PoseAttributeData
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3

/**
 * Constructor parameters only seed the attribute delegates. Reads and writes afterwards go through
 * the properties. By default the target is Entity.nullEntity(), the offset sits at z = 3, and the
 * angle range runs from -90 to 90.
 */
class Followable(
    target: Entity = Entity.nullEntity(),
    offset: Pose = Pose(Vector3(0f, 0f, 3f), Quaternion(0f, 0f, 1f, 0f)),
    minAngle: Float = -90f,
    maxAngle: Float = 90f,
    type: FollowableType = FollowableType.FACE,
    tolerance: Float = 0.2f,
    speed: Float = 1f,
    active: Boolean = true,
) : ComponentBase() {
  /**
   * Caching is taken from the shared CB_EnableCaching flag rather than fixed per component.
   */
  override var cachable: Boolean = CB_EnableCaching

  override fun companion(): ComponentCompanion {
    return Companion
  }

  /**
   * This override returns the same Companion as companion(), so here it never yields null.
   */
  override fun companionUnsafe(): ComponentCompanion? {
    return Companion
  }

  /**
   * The type id is the companion's id, which is R.id.followable_class.
   */
  override fun typeID(): Int {
    return Companion.id
  }

  /**
   * The name string and id passed to each delegate must match the entries for that attribute in
   * keyStringToKeyIntMap_ and attrMetaData_.
   */
  var target: Entity by EntityAttribute("target", targetId, this, target)
  var offset: Pose by PoseAttribute("offset", offsetId, this, offset)
  var minAngle: Float by FloatAttribute("minAngle", minAngleId, this, minAngle)
  var maxAngle: Float by FloatAttribute("maxAngle", maxAngleId, this, maxAngle)
  /**
   * The enum class is passed so stored values can be turned back into FollowableType. The same
   * class is registered under typeId in enumClassesMap_.
   */
  var type: FollowableType by
      EnumAttribute("type", typeId, this, FollowableType::class.java, type)
  var tolerance: Float by FloatAttribute("tolerance", toleranceId, this, tolerance)
  var speed: Float by FloatAttribute("speed", speedId, this, speed)
  /**
   * The Boolean is listed as an INT primitive in attributeTypes_ and attrMetaData_.
   */
  var active: Boolean by BooleanAttribute("active", activeId, this, active)

  companion object : ComponentCompanion {
    override val id = R.id.followable_class
    override val createDefaultInstance = DefaultFollowableInstance
    // Returning true tells callers that attributeTypeCounts() may be used.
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

    override fun enumClassesMap(): Map<Int, Class<out Enum<out Enum<*>>>> {
      return enumClassesMap_
    }

    // An unknown name is not in the map, so the lookup gives null.
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    val targetId = R.id.followable_target
    val offsetId = R.id.followable_offset
    val minAngleId = R.id.followable_min_angle
    val maxAngleId = R.id.followable_max_angle
    val typeId = R.id.followable_type
    val toleranceId = R.id.followable_tolerance
    val speedId = R.id.followable_speed
    val activeId = R.id.followable_active

    val attributeTypeCounts_ = intArrayOf(2, 1, 11, 0)

    // Order matters: index i here pairs with index i in attributeTypes_. For example, index 4 is
    // typeId and pairs with INT, and index 7 is activeId and also pairs with INT.
    val attributeKeys_: IntArray =
        intArrayOf(
            targetId,
            offsetId,
            minAngleId,
            maxAngleId,
            typeId,
            toleranceId,
            speedId,
            activeId,
        )

    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.ENTITY.ordinal,
            AttributePrimitive.POSE.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    // Only typeId has an enum class. activeId is stored as INT as well but is not an enum, so it
    // is absent from this map.
    val enumClassesMap_: Map<Int, Class<out Enum<out Enum<*>>>> =
        mapOf(typeId to FollowableType::class.java)

    // Keys must be the same strings given to the property delegates, or a lookup by name returns
    // null.
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "target" to targetId,
            "offset" to offsetId,
            "minAngle" to minAngleId,
            "maxAngle" to maxAngleId,
            "type" to typeId,
            "tolerance" to toleranceId,
            "speed" to speedId,
            "active" to activeId,
        )

    // This map is keyed by id rather than position, so its order is free. Its types must still
    // agree with attributeTypes_ for each id.
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            targetId to Pair(RegisteredAttributeType.ENTITY, "target"),
            offsetId to Pair(RegisteredAttributeType.POSE, "offset"),
            minAngleId to Pair(RegisteredAttributeType.FLOAT, "minAngle"),
            maxAngleId to Pair(RegisteredAttributeType.FLOAT, "maxAngle"),
            typeId to Pair(RegisteredAttributeType.INT, "type"),
            toleranceId to Pair(RegisteredAttributeType.FLOAT, "tolerance"),
            speedId to Pair(RegisteredAttributeType.FLOAT, "speed"),
            activeId to Pair(RegisteredAttributeType.INT, "active"),
        )

    // One data holder is built per attribute id, once for the companion, and shared by all
    // instances.
    val targetData: EntityAttributeData = EntityAttributeData(targetId)
    val offsetData: PoseAttributeData = PoseAttributeData(offsetId)
    val minAngleData: FloatAttributeData = FloatAttributeData(minAngleId)
    val maxAngleData: FloatAttributeData = FloatAttributeData(maxAngleId)
    val typeData: EnumAttributeData = EnumAttributeData(typeId)
    val toleranceData: FloatAttributeData = FloatAttributeData(toleranceId)
    val speedData: FloatAttributeData = FloatAttributeData(speedId)
    val activeData: BooleanAttributeData = BooleanAttributeData(activeId)
  }
}
