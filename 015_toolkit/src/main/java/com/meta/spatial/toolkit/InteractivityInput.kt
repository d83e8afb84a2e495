/*
 * Defines a component with one boolean attribute, enabled, that marks whether an Entity takes
 * interactivity input. The property is backed by slot 0 of a one-slot layout. The companion object
 * describes that single attribute to the component runtime through its key, primitive type, name,
 * metadata and index. These tables must agree, so adding an attribute means extending every array,
 * map and count together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import kotlin.jvm.JvmOverloads

/** Component that turns interactivity input events on or off for an Entity. */
class InteractivityInput @JvmOverloads constructor(enabled: Boolean = true) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves the single slot; it runs before the enabled delegate below because Kotlin runs
    // initializers in declaration order.
    initLayout(1)
  }

  /**
   * Defaults to true, so instances from createDefaultInstance accept input.
   */
  var enabled: Boolean by BooleanAttribute(enabledId, this, 0, enabled)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.interactivity_input_class

    val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 0)

    val attributeKeys_: IntArray = intArrayOf(R.id.interactivity_input_enabled)

    /**
     * The value is stored as the INT primitive, while attrMetaData_ registers it as BOOLEAN.
     */
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("enabled" to R.id.interactivity_input_enabled)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.interactivity_input_enabled to Pair(RegisteredAttributeType.BOOLEAN, "enabled"))

    override fun attributeCount(): Int = 1

    val attributeNames_: Array<String> = arrayOf("enabled")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * The enabled key maps to slot 0, and any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        if (key == R.id.interactivity_input_enabled) 0 else -1

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override val createDefaultInstance: () -> InteractivityInput = { InteractivityInput() }

    val enabledId: Int = R.id.interactivity_input_enabled

    val enabledData: BooleanAttributeData = BooleanAttributeData(enabledId)
  }
}
