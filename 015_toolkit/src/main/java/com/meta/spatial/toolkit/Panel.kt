/*
 * Defines an entity component whose two fields, a panel registration number and a MeshCollision
 * hit mode, are stored through attribute delegates instead of plain fields. The companion object
 * describes those fields to the component system: their integer keys, primitive types, enum class
 * and string names, listed in matching order in each table. Every instance points back to that one
 * companion through typeID, companion and companionUnsafe.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/**
 * Both constructor arguments only seed the delegated attributes below; they are not kept as
 * separate fields.
 */
class Panel(
    panelRegistrationId: Int = 0,
    hittable: MeshCollision = MeshCollision.LineTest,
) : ComponentBase() {

  /**
   * Caching is switched on for this component type using the flag from the core library.
   */
  override var cachable = CB_EnableCaching

  /** Registration ID for a panel composable,
   * which by default is 0.
   * Backed by an integer attribute component field.
   */
  var panelRegistrationId: Int by IntAttribute("panel", panelRegistrationIdId, this, panelRegistrationId)

  /** Controls if a panel is hittable (i.e. can a user interactor raycast and ever interact with the entity with this Panel component)
   * which by default is LineTest.
   * Backed by a MeshCollision attribute component field.
   */
  var hittable: MeshCollision by EnumAttribute("hittable", hittableId, this, MeshCollision::class.java, hittable)

  companion object : ComponentCompanion {
    override val id: Int = R.id.panel_class
    val panelRegistrationIdId: Int = R.id.panel_panel_registration_id
    val panelRegistrationIdData: IntAttributeData = IntAttributeData(panelRegistrationIdId)
    val hittableId: Int = R.id.mesh_hittable
    val hittableData: EnumAttributeData = EnumAttributeData(hittableId)
    // Builds a Panel with registration id 0 and the LineTest hit mode, the constructor defaults.
    override val createDefaultInstance: () -> Panel = { Panel() }

    override fun attributeTypeCountAvailable(): Boolean = true

    // The leading 2 counts the two attributes listed in attributeKeys_, both registered as INT;
    // the other three slots stay 0.
    val attributeTypeCounts_: IntArray =
        intArrayOf(2, 0, 0, 0)
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    val attributeKeys_: IntArray =
        intArrayOf(R.id.panel_panel_registration_id, R.id.mesh_hittable)
    override fun attributeKeys(): IntArray = attributeKeys_

    // The hittable enum is declared as INT here as well, so it is kept as a number, and
    // enumClassesMap_ below ties its key to MeshCollision.
    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal)
    override fun attributeTypes(): IntArray = attributeTypes_

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.mesh_hittable to MeshCollision::class.java)
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    // These names match the ones given to the property delegates, so looking up "hittable" yields
    // R.id.mesh_hittable, and any other string gives null.
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("panel" to R.id.panel_panel_registration_id, "hittable" to R.id.mesh_hittable)
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.panel_panel_registration_id to
                Pair(RegisteredAttributeType.INT, "panel"),
            R.id.mesh_hittable to
                Pair(RegisteredAttributeType.INT, "hittable"),
        )
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_
  }

  override fun typeID(): Int = Companion.id

  override fun companion(): ComponentCompanion = Companion

  /**
   * Returns the same companion as companion(), so for Panel this nullable variant is never null.
   */
  override fun companionUnsafe(): ComponentCompanion? = Companion
}
