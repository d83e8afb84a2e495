/*
 * Defines a component holding one float attribute, fieldOfView, with a default of 90. Its
 * companion supplies the registration metadata the component system reads: the type id,
 * per-primitive attribute counts, attribute keys and types, and the mapping between the
 * attribute's name and its key. All companion lookups return fixed collections built once.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/** Component holding the field of view of a curved ISDK panel. */
class IsdkCurvedPanel(fieldOfView: Float = 90.0f) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * The attribute is stored under fieldOfViewId rather than in a backing field.
   */
  var fieldOfView: Float by FloatAttribute("fieldOfView", fieldOfViewId, this, fieldOfView)

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion? {
    return Companion
  }

  companion object : ComponentCompanion {
    override val id: Int = R.id.isdk_curved_panel_class

    // Attribute counts per primitive type; the single attribute is a float.
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 1, 0)
    /**
     * attributeKeys_ and attributeTypes_ are matched by index, so index 0 pairs the fieldOfView
     * key with FLOAT.
     */
    val attributeKeys_: IntArray = intArrayOf(R.id.isdk_curved_panel_field_of_view)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.FLOAT.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    /**
     * keyStringToKeyIntMap returns null for any name other than "fieldOfView".
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("fieldOfView" to R.id.isdk_curved_panel_field_of_view)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.isdk_curved_panel_field_of_view to Pair(RegisteredAttributeType.FLOAT, "fieldOfView"))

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

    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    /**
     * Instances created by default get the constructor's 90-degree field of view.
     */
    override val createDefaultInstance: () -> IsdkCurvedPanel = { IsdkCurvedPanel() }

    val fieldOfViewId: Int = R.id.isdk_curved_panel_field_of_view
    val fieldOfViewData: FloatAttributeData = FloatAttributeData(fieldOfViewId)
  }
}
