/*
 * Marks a panel to be scaled out and holds two persisted attributes for that animation: a start
 * time and a duration. Each property is delegated to an attribute object keyed by an id from the
 * companion, and the constructor arguments are only the initial values. The companion gives the
 * component system the registration metadata: the type id, attribute keys and primitive types,
 * name-to-key lookup, and a factory for a default instance. Any new attribute needs matching
 * entries in every one of these companion tables.
 */
package com.meta.spatial.animation

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.LongAttribute
import com.meta.spatial.core.LongAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.TimeAttribute
import com.meta.spatial.core.TimeAttributeData

/** Component to indicate that this Panel is being animated out
  * @property startTime - The time (in ms) at which this animation should start
  * @property durationInMs - The duration of the animation in ms */
class PanelScaleOutAnimation(startTime: Long = 0, durationInMs: Long = 500) :
    ComponentBase() {
  /**
   * Stored as a time attribute under startTimeId; defaults to 0 when constructed without
   * arguments.
   */
  var startTime: Long by TimeAttribute("startTime", startTimeId, this, startTime)
  var durationInMs: Long by
      LongAttribute("durationInMs", durationInMsId, this, durationInMs)

  companion object : ComponentCompanion {
    override val id = R.id.panel_scale_out_animation_class
    // Four counts whose entries sum to two, the number of declared attributes.
    val attributeTypeCounts_ = intArrayOf(0, 2, 0, 0)
    // Index-aligned with attributeTypes_: the key at index i has the primitive type at index i, so
    // both arrays must be edited together.
    val attributeKeys_ =
        intArrayOf(
            R.id.panel_scale_out_animation_start_time,
            R.id.panel_scale_out_animation_duration_in_ms,
        )
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.TIME.ordinal,
            AttributePrimitive.LONG.ordinal,
        )
    // Empty because neither attribute is an enum.
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "startTime" to R.id.panel_scale_out_animation_start_time,
            "durationInMs" to R.id.panel_scale_out_animation_duration_in_ms,
        )
    // Pairs each attribute key with its registered type and the same name used in
    // keyStringToKeyIntMap_.
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.panel_scale_out_animation_start_time to
                Pair(RegisteredAttributeType.TIME, "startTime"),
            R.id.panel_scale_out_animation_duration_in_ms to
                Pair(RegisteredAttributeType.LONG, "durationInMs"),
        )
    // Builds an instance with startTime 0 and durationInMs 500.
    override val createDefaultInstance: () -> PanelScaleOutAnimation = {
      PanelScaleOutAnimation()
    }
    val startTimeId = R.id.panel_scale_out_animation_start_time
    val durationInMsId = R.id.panel_scale_out_animation_duration_in_ms
    val startTimeData = TimeAttributeData(startTimeId)
    val durationInMsData = LongAttributeData(durationInMsId)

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

    // Returns null for any name other than "startTime" or "durationInMs".
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }
  }

  override var cachable = CB_EnableCaching

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  /**
   * Returns the same non-null Companion as companion().
   */
  override fun companionUnsafe(): ComponentCompanion? {
    return Companion
  }
}
