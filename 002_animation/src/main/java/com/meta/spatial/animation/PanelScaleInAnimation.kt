/*
 * Declares an entity component holding the settings of a panel scale-in: a starting scale, a start
 * time and a duration in milliseconds. The companion object describes these three attributes to
 * the framework through arrays and maps keyed by generated resource ids, and every table lists
 * them in the same order. Each instance property is backed by an attribute delegate that uses the
 * same ids, with the constructor arguments as starting values.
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
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

/**
 * The defaults are a near-zero starting scale of 0.01 on each axis, a start time of 0 and a
 * duration of 500 ms, so a panel starting from the default instance grows from almost nothing.
 */
class PanelScaleInAnimation(
    initialScale: Vector3 = Vector3(0.01f, 0.01f, 0.01f),
    startTime: Long = 0,
    durationInMs: Long = 500L,
) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = R.id.panel_scale_in_animation_class

    val attributeTypeCounts_: IntArray = intArrayOf(0, 2, 3, 0)
    /**
     * Keys and types at the same index describe one attribute. For example, index 1 pairs the
     * start-time id with TIME, so reordering one array without the other would mismatch them.
     */
    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.panel_scale_in_animation_initial_scale,
            R.id.panel_scale_in_animation_start_time,
            R.id.panel_scale_in_animation_duration_in_ms,
        )
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.TIME.ordinal,
            AttributePrimitive.LONG.ordinal,
        )
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    /**
     * Maps the property names used in the delegates below to their ids, so a lookup by name
     * reaches the same attribute as a lookup by id.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "initialScale" to R.id.panel_scale_in_animation_initial_scale,
            "startTime" to R.id.panel_scale_in_animation_start_time,
            "durationInMs" to R.id.panel_scale_in_animation_duration_in_ms,
        )
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.panel_scale_in_animation_initial_scale to
                Pair(RegisteredAttributeType.VECTOR3, "initialScale"),
            R.id.panel_scale_in_animation_start_time to
                Pair(RegisteredAttributeType.TIME, "startTime"),
            R.id.panel_scale_in_animation_duration_in_ms to
                Pair(RegisteredAttributeType.LONG, "durationInMs"),
        )

    /**
     * Builds the component from the constructor defaults, which gives a scale of 0.01, a start
     * time of 0 and a 500 ms duration.
     */
    override val createDefaultInstance: () -> PanelScaleInAnimation = { PanelScaleInAnimation() }
    /** An AttributeData token identifying the "initialScale" attribute */
    val initialScaleId: Int = R.id.panel_scale_in_animation_initial_scale
    /** An AttributeData token identifying the "startTime" attribute */
    val startTimeId: Int = R.id.panel_scale_in_animation_start_time
    /** An AttributeData token identifying the "durationInMs" attribute */
    val durationInMsId: Int = R.id.panel_scale_in_animation_duration_in_ms

    /**
     * Typed data handles built from the ids declared above, one for each attribute.
     */
    val initialScaleData = Vector3AttributeData(initialScaleId)
    val startTimeData = TimeAttributeData(startTimeId)
    val durationInMsData = LongAttributeData(durationInMsId)

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name outside the three keys, such as "scale".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }

  /**
   * Every instance reports the companion's id, so all instances share one type.
   */
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  /**
   * Caching follows the shared CB_EnableCaching setting instead of a value chosen for this
   * component.
   */
  override var cachable: Boolean = CB_EnableCaching

  /** The initial scale of the object. */
  var initialScale: Vector3 by
      Vector3Attribute(
          "initialScale",
          initialScaleId,
          this,
          initialScale,
      )

  /** The start time of the animation. */
  var startTime: Long by TimeAttribute("startTime", startTimeId, this, startTime)

  /** The duration of the animation in milliseconds. */
  var durationInMs: Long by LongAttribute("durationInMs", durationInMsId, this, durationInMs)
}
