/*
 * Defines a component that holds a panel's click state as one integer attribute and exposes it as
 * a ClickState enum through a computed property. Reads and writes of clickState go through
 * clickStateInternal, so only the ordinal is stored. The companion registers that single INT
 * attribute with the component system and acts as the shared metadata for every instance.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/**
 * The default of 0 decodes to the first ClickState constant.
 */
class PanelClickState(clickStateInternal: Int = 0) : ComponentBase() {

  override var cachable = CB_EnableCaching

  /** Internal to Spatial SDK. Use clickState instead.
   * Backed by an integer attribute component field.
   */
  var clickStateInternal: Int by IntAttribute("clickStateInternal", clickStateInternalId, this, clickStateInternal)

  /** As entities with the panel component are hittable, their click state can be polled using
   * this. Stored as the ordinal of the ClickState in clickStateInternal.
   */
  var clickState: ClickState
  get() = ClickState.values()[clickStateInternal]
  set(value) {
    // Stores the constant's position in ClickState, so the third constant is saved as 2; the
    // getter reverses this by indexing ClickState.values(), which throws if the stored number is
    // negative or past the last constant.
    clickStateInternal = value.ordinal
  }

  companion object : ComponentCompanion {
    override val id: Int = R.id.panel_click_state_class
    val clickStateInternalId: Int = R.id.panel_click_state_click_state_internal
    val clickStateInternalData: IntAttributeData = IntAttributeData(clickStateInternalId)
    override val createDefaultInstance: () -> PanelClickState = { PanelClickState() }

    override fun attributeTypeCountAvailable(): Boolean = true

    /**
     * One integer attribute, and nothing in the remaining three slots.
     */
    val attributeTypeCounts_: IntArray =
        intArrayOf(1, 0, 0, 0)
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    val attributeKeys_: IntArray =
        intArrayOf(R.id.panel_click_state_click_state_internal)
    override fun attributeKeys(): IntArray = attributeKeys_

    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.INT.ordinal)
    override fun attributeTypes(): IntArray = attributeTypes_

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf<Int, Class<out Enum<*>>>()
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("clickStateInternal" to R.id.panel_click_state_click_state_internal)
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.panel_click_state_click_state_internal to
                Pair(RegisteredAttributeType.INT, "clickStateInternal"),
        )
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_
  }

  override fun typeID(): Int = Companion.id

  override fun companion(): ComponentCompanion = Companion

  /**
   * Returns the same companion as companion(), so for this class it is never null.
   */
  override fun companionUnsafe(): ComponentCompanion? = Companion
}
