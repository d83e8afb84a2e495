/*
 * Defines an animation component with five fields: an animation type, an initial radius, a target
 * radius, a start time and a duration in milliseconds. Each field is backed by a registered
 * attribute keyed by a resource id. The companion holds the schema the framework reads: parallel
 * arrays of keys and primitive types, per-type counts, an enum-class table, name-to-key and
 * key-to-metadata maps, and a default-instance factory. Names, ids and types must agree across all
 * of these tables and the property delegates.
 */
package com.meta.spatial.animation

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.LongAttribute
import com.meta.spatial.core.LongAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.TimeAttribute
import com.meta.spatial.core.TimeAttributeData

/**
 * Constructor arguments only seed the attribute delegates below. The defaults give a
 * quad-to-cylinder animation with both radii 0, a start time of 0 and a 500 ms duration.
 */
public class PanelQuadCylinderAnimation(
    animationType: PanelQuadCylinderAnimationType =
        PanelQuadCylinderAnimationType.QUAD_TO_CYLINDER,
    initialRadius: Float = 0f,
    targetRadius: Float = 0f,
    startTime: Long = 0,
    durationInMs: Long = 500,
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  /**
   * The enum is described to the schema as an INT primitive, and enumClassesMap_ pairs this same
   * key with PanelQuadCylinderAnimationType.
   */
  public var animationType: PanelQuadCylinderAnimationType by
      EnumAttribute(
          "animationType",
          animationTypeId,
          this,
          PanelQuadCylinderAnimationType::class.java,
          animationType,
      )
  public var initialRadius: Float by
      FloatAttribute("initialRadius", initialRadiusId, this, initialRadius)
  public var targetRadius: Float by
      FloatAttribute("targetRadius", targetRadiusId, this, targetRadius)
  /**
   * startTime is a TIME attribute while durationInMs is a plain LONG, so the two get different
   * primitive types in attributeTypes_ even though both are Long in Kotlin.
   */
  public var startTime: Long by TimeAttribute("startTime", startTimeId, this, startTime)
  public var durationInMs: Long by
      LongAttribute("durationInMs", durationInMsId, this, durationInMs)

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion? {
    return Companion
  }

  public companion object : ComponentCompanion {
    override val id: Int = R.id.panel_quad_cylinder_animation_class

    /**
     * Per-type attribute counts. They add up to 5, the number of entries in attributeKeys_, so
     * adding or removing an attribute means updating this array too.
     */
    public val attributeTypeCounts_: IntArray = intArrayOf(1, 2, 2, 0)

    /**
     * Index i here and index i in attributeTypes_ describe the same attribute, so both arrays must
     * keep the same order and length.
     */
    public val attributeKeys_: IntArray =
        intArrayOf(
            R.id.panel_quad_cylinder_animation_animation_type,
            R.id.panel_quad_cylinder_animation_initial_radius,
            R.id.panel_quad_cylinder_animation_target_radius,
            R.id.panel_quad_cylinder_animation_start_time,
            R.id.panel_quad_cylinder_animation_duration_in_ms,
        )

    /**
     * Stores ordinals of AttributePrimitive, so reordering that enum would change these values.
     */
    public val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.TIME.ordinal,
            AttributePrimitive.LONG.ordinal,
        )

    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(
            R.id.panel_quad_cylinder_animation_animation_type to
                PanelQuadCylinderAnimationType::class.java
        )

    /**
     * These keys must match the name strings passed to the delegates above. A lookup by any other
     * name returns null through keyStringToKeyIntMap.
     */
    public val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "animationType" to R.id.panel_quad_cylinder_animation_animation_type,
            "initialRadius" to R.id.panel_quad_cylinder_animation_initial_radius,
            "targetRadius" to R.id.panel_quad_cylinder_animation_target_radius,
            "startTime" to R.id.panel_quad_cylinder_animation_start_time,
            "durationInMs" to R.id.panel_quad_cylinder_animation_duration_in_ms,
        )

    /**
     * Gives each key's registered type and property name; the enum attribute is again listed as
     * INT.
     */
    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.panel_quad_cylinder_animation_animation_type to
                Pair(RegisteredAttributeType.INT, "animationType"),
            R.id.panel_quad_cylinder_animation_initial_radius to
                Pair(RegisteredAttributeType.FLOAT, "initialRadius"),
            R.id.panel_quad_cylinder_animation_target_radius to
                Pair(RegisteredAttributeType.FLOAT, "targetRadius"),
            R.id.panel_quad_cylinder_animation_start_time to
                Pair(RegisteredAttributeType.TIME, "startTime"),
            R.id.panel_quad_cylinder_animation_duration_in_ms to
                Pair(RegisteredAttributeType.LONG, "durationInMs"),
        )

    /**
     * Builds an instance with every constructor default, so durationInMs is 500, animationType is
     * QUAD_TO_CYLINDER and every other field is zero.
     */
    override val createDefaultInstance: () -> PanelQuadCylinderAnimation = {
      PanelQuadCylinderAnimation()
    }

    /**
     * The property delegates read these ids during construction. This works because the companion
     * object is initialized before any instance is created.
     */
    public val animationTypeId: Int = R.id.panel_quad_cylinder_animation_animation_type
    public val initialRadiusId: Int = R.id.panel_quad_cylinder_animation_initial_radius
    public val targetRadiusId: Int = R.id.panel_quad_cylinder_animation_target_radius
    public val startTimeId: Int = R.id.panel_quad_cylinder_animation_start_time
    public val durationInMsId: Int = R.id.panel_quad_cylinder_animation_duration_in_ms

    public val animationTypeData: EnumAttributeData = EnumAttributeData(animationTypeId)
    public val initialRadiusData: FloatAttributeData = FloatAttributeData(initialRadiusId)
    public val targetRadiusData: FloatAttributeData = FloatAttributeData(targetRadiusId)
    public val startTimeData: TimeAttributeData = TimeAttributeData(startTimeId)
    public val durationInMsData: LongAttributeData = LongAttributeData(durationInMsId)

    /**
     * Always true, so callers can rely on attributeTypeCounts returning a usable array.
     */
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

    /**
     * Plain map lookup, so an unknown name returns null instead of throwing.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }
  }
}
