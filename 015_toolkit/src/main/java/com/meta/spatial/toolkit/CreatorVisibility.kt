/*
 * Defines an entity component with one enum attribute, state, which selects whether an entity is
 * shown only to its creator or hidden only from it. Each instance delegates the property to an
 * EnumAttribute under stateId. The companion supplies the registration tables for that single
 * attribute (keys, primitive types, enum classes and names), all keyed by the same id.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class CreatorVisibility(
    state: CreatorVisibilityState = CreatorVisibilityState.CREATOR_ONLY_VISIBLE
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * The initial value comes from the constructor argument, so a component built with no arguments
   * starts as CREATOR_ONLY_VISIBLE.
   */
  var state: CreatorVisibilityState by
      EnumAttribute("state", stateId, this, CreatorVisibilityState::class.java, state)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    override val id = R.id.creator_visibility_class

    /**
     * The single 1 must stay consistent with the one entry each in attributeKeys_ and
     * attributeTypes_ whenever attributes are added.
     */
    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)
    val attributeKeys_ = intArrayOf(R.id.creator_visibility_state)
    /**
     * The enum is registered as an INT primitive, and enumClassesMap_ maps its key back to
     * CreatorVisibilityState.
     */
    val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.creator_visibility_state to CreatorVisibilityState::class.java)
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("state" to R.id.creator_visibility_state)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.creator_visibility_state to Pair(RegisteredAttributeType.INT, "state"))

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Any name other than "state" yields null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override val createDefaultInstance: () -> CreatorVisibility = { CreatorVisibility() }

    val stateId = R.id.creator_visibility_state
    val stateData = EnumAttributeData(stateId)
  }
}
