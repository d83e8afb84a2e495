/*
 * Defines an entity component that links an avatar to four entities (head, left hand, right hand
 * and root) and a player-controlled flag. The companion object holds each attribute's id, type and
 * name tables, which the framework reads to register the component and look it up. Each instance
 * property stores its value through an attribute delegate keyed by the same id.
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
import com.meta.spatial.core.RegisteredAttributeType

/**
 * Every constructor argument has a default, so AvatarBody() yields four null entities and a false
 * flag; createDefaultInstance builds instances this way.
 */
class AvatarBody(
    head: Entity = Entity.nullEntity(),
    leftHand: Entity = Entity.nullEntity(),
    rightHand: Entity = Entity.nullEntity(),
    root: Entity = Entity.nullEntity(),
    isPlayerControlled: Boolean = false
) : ComponentBase() {
companion object : ComponentCompanion {
    override val id:Int
        get() = typeId
    override fun attributeTypeCountAvailable(): Boolean { return true }
    override fun attributeTypeCounts(): IntArray { return attributeTypeCounts_ }
    override fun attributeKeys(): IntArray { return attributeKeys_ }
    override fun attributeTypes(): IntArray { return attributeTypes_ }
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
        return attrMetaData_
    }
    override fun enumClassesMap() : Map<Int, Class<out Enum<*>>> {
        return enumClassesMap_
    }
    /**
     * Returns null for any name that is not one of the five keys, for example "Head" with a
     * capital H, because the map lookup is case-sensitive.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }
    override val createDefaultInstance = { AvatarBody() }

        private val typeId: Int = R.id.avatar_body_class
        val headId = R.id.avatar_body_head
        val leftHandId = R.id.avatar_body_left_hand
        val rightHandId = R.id.avatar_body_right_hand
        val rootId = R.id.avatar_body_root
        val isPlayerControlledId = R.id.avatar_body_is_player_controlled

    val headData = EntityAttributeData(headId)
    val leftHandData = EntityAttributeData(leftHandId)
    val rightHandData = EntityAttributeData(rightHandId)
    val rootData = EntityAttributeData(rootId)
    val isPlayerControlledData = BooleanAttributeData(isPlayerControlledId)

    /**
     * The four counts add up to 5, the number of entries in attributeKeys_.
     */
    val attributeTypeCounts_ = intArrayOf(
        1,
        4,
        0,
        0,
    )
    /**
     * attributeKeys_, attributeTypes_ and attrMetaData_ list the attributes in the same order, so
     * index i of attributeKeys_ and index i of attributeTypes_ describe the same attribute.
     */
    val attributeKeys_ = intArrayOf(
        headId,
        leftHandId,
        rightHandId,
        rootId,
        isPlayerControlledId,
    )
    /**
     * The boolean flag is recorded with the INT primitive here and as RegisteredAttributeType.INT
     * in attrMetaData_, not as a separate boolean type.
     */
    val attributeTypes_ = intArrayOf(
      AttributePrimitive.ENTITY.ordinal,
      AttributePrimitive.ENTITY.ordinal,
      AttributePrimitive.ENTITY.ordinal,
      AttributePrimitive.ENTITY.ordinal,
      AttributePrimitive.INT.ordinal,
    )
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
      "head" to headId,
      "leftHand" to leftHandId,
      "rightHand" to rightHandId,
      "root" to rootId,
      "isPlayerControlled" to isPlayerControlledId,
    )


    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
      headId to Pair(RegisteredAttributeType.ENTITY, "head"),
      leftHandId to Pair(RegisteredAttributeType.ENTITY, "leftHand"),
      rightHandId to Pair(RegisteredAttributeType.ENTITY, "rightHand"),
      rootId to Pair(RegisteredAttributeType.ENTITY, "root"),
      isPlayerControlledId to Pair(RegisteredAttributeType.INT, "isPlayerControlled"),
    )
}
    /**
     * Resolves to R.id.avatar_body_class through the companion's id getter.
     */
    override fun typeID():Int {
        return Companion.id
    }
    override fun companion(): ComponentCompanion {
        return Companion
    }
    override fun companionUnsafe(): ComponentCompanion? {
        return Companion
    }
    override var cachable = CB_EnableCaching

    /**
     * Each property reads and writes through its attribute delegate, using the same name string
     * and id listed in the companion, with the constructor argument as its starting value.
     */
    var head by EntityAttribute("head", headId, this, head)
    var leftHand by EntityAttribute("leftHand", leftHandId, this, leftHand)
    var rightHand by EntityAttribute("rightHand", rightHandId, this, rightHand)
    var root by EntityAttribute("root", rootId, this, root)
    var isPlayerControlled by BooleanAttribute("isPlayerControlled", isPlayerControlledId, this, isPlayerControlled)
}
