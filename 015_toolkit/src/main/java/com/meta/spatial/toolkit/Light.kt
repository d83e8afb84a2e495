package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData
import com.meta.spatial.core.CB_EnableCaching

/**
 * The Light Component.
 * @param type Choose whether the light performs ambient, spot, or point lighting.
 * @param color The color of the light.
 * @param intensity The intensity of the light.
 * @param range How far away the light can affect objects.
 * @param direction The direction that the light faces.
 * @param spotOuterAngle (Spot light only) Outer angle of the light cone.
 * @param spotInnerAngle (Spot light only) Inner angle of the light cone.
 * @param castsShadow Allows the light to cast shadows.
 * @param enabled Whether the light is enabled.
 */
class Light
/**
 * This generates Java overloads that drop trailing defaults one at a time, so Java callers can
 * only omit parameters from the end. Reordering these parameters changes those overloads. The
 * defaults give a downward (0, -1, 0) direction and an inner spot angle of 30 inside an outer
 * angle of 45.
 */
@JvmOverloads
constructor(
    type: LightType = LightType.POINT,
    color: Vector3 = Vector3(1.0f, 1.0f, 1.0f),
    intensity: Float = 1.0f,
    range: Float = 10.0f,
    direction: Vector3 = Vector3(0.0f, -1.0f, 0.0f),
    spotOuterAngle: Float = 45.0f,
    spotInnerAngle: Float = 30.0f,
    castsShadow: Boolean = false,
    enabled: Boolean = true,
) : ComponentBase() {

  /** @suppress */
  override var cachable: Boolean = CB_EnableCaching

  // Kotlin runs initializers in declaration order, so this block runs before the attribute
  // delegates below are constructed. Moving it after the properties would create the delegates
  // before initLayout has run.
  init {
    // The 9 here must equal attributeCount() and the number of delegated attributes, whose slot
    // indexes run from 0 to 8.
    initLayout(9)
  }

  /**
   * Choose whether the light performs ambient, spot, or point lighting.
   * @see LightType
   */
  var type: LightType by EnumAttribute(typeId, this, 0, LightType::class.java, type)

  /** The color of the light. */
  var color: Vector3 by Vector3Attribute(colorId, this, 1, color)

  /** The intensity of the light. */
  var intensity: Float by FloatAttribute(intensityId, this, 2, intensity)

  /** How far away the light can affect objects. */
  var range: Float by FloatAttribute(rangeId, this, 3, range)

  /** The direction that the light faces. */
  var direction: Vector3 by Vector3Attribute(directionId, this, 4, direction)

  /** (Spot light only) Outer angle of the light cone. */
  var spotOuterAngle: Float by FloatAttribute(spotOuterAngleId, this, 5, spotOuterAngle)

  /** (Spot light only) Inner angle of the light cone. */
  var spotInnerAngle: Float by FloatAttribute(spotInnerAngleId, this, 6, spotInnerAngle)

  /** Allows the light to cast shadows. */
  var castsShadow: Boolean by BooleanAttribute(castsShadowId, this, 7, castsShadow)

  /** Whether the light is enabled. */
  var enabled: Boolean by BooleanAttribute(enabledId, this, 8, enabled)

  /** @suppress */
  override fun typeID(): Int = id

  /** @suppress */
  override fun companion(): ComponentCompanion = Companion

  /** @suppress */
  override fun companionUnsafe(): ComponentCompanion? = Companion

  /** @suppress */
  companion object : ComponentCompanion {
    /**
     * This single id identifies the component type. typeID() on instances and getId() on the
     * companion both return it, so the two always agree.
     */
    override val id: Int = R.id.light_class

    /** @suppress */
    val attributeTypeCounts_: IntArray = intArrayOf(3, 0, 10, 0)

    /** @suppress */
    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.light_type,
            R.id.light_color,
            R.id.light_intensity,
            R.id.light_range,
            R.id.light_direction,
            R.id.light_spot_outer_angle,
            R.id.light_spot_inner_angle,
            R.id.light_casts_shadow,
            R.id.light_enabled,
        )

    /** @suppress */
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    /** @suppress */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.light_type to LightType::class.java)

    /** @suppress */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "type" to R.id.light_type,
            "color" to R.id.light_color,
            "intensity" to R.id.light_intensity,
            "range" to R.id.light_range,
            "direction" to R.id.light_direction,
            "spotOuterAngle" to R.id.light_spot_outer_angle,
            "spotInnerAngle" to R.id.light_spot_inner_angle,
            "castsShadow" to R.id.light_casts_shadow,
            "enabled" to R.id.light_enabled,
        )

    /** @suppress */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.light_type to Pair(RegisteredAttributeType.INT, "type"),
            R.id.light_color to Pair(RegisteredAttributeType.VECTOR3, "color"),
            R.id.light_intensity to Pair(RegisteredAttributeType.FLOAT, "intensity"),
            R.id.light_range to Pair(RegisteredAttributeType.FLOAT, "range"),
            R.id.light_direction to Pair(RegisteredAttributeType.VECTOR3, "direction"),
            R.id.light_spot_outer_angle to Pair(RegisteredAttributeType.FLOAT, "spotOuterAngle"),
            R.id.light_spot_inner_angle to Pair(RegisteredAttributeType.FLOAT, "spotInnerAngle"),
            R.id.light_casts_shadow to Pair(RegisteredAttributeType.BOOLEAN, "castsShadow"),
            R.id.light_enabled to Pair(RegisteredAttributeType.BOOLEAN, "enabled"),
        )

    /** @suppress */
    val attributeNames_: Array<String> =
        arrayOf(
            "type",
            "color",
            "intensity",
            "range",
            "direction",
            "spotOuterAngle",
            "spotInnerAngle",
            "castsShadow",
            "enabled",
        )

    /**
     * Each call builds a new Light with every constructor default, so default instances never
     * share attribute state.
     */
    override val createDefaultInstance: () -> Light = { Light() }

    /** @suppress */
    val typeId: Int = R.id.light_type

    /** @suppress */
    val colorId: Int = R.id.light_color

    /** @suppress */
    val intensityId: Int = R.id.light_intensity

    /** @suppress */
    val rangeId: Int = R.id.light_range

    /** @suppress */
    val directionId: Int = R.id.light_direction

    /** @suppress */
    val spotOuterAngleId: Int = R.id.light_spot_outer_angle

    /** @suppress */
    val spotInnerAngleId: Int = R.id.light_spot_inner_angle

    /** @suppress */
    val castsShadowId: Int = R.id.light_casts_shadow

    /** @suppress */
    val enabledId: Int = R.id.light_enabled

    /** @suppress */
    val typeData: EnumAttributeData = EnumAttributeData(typeId)

    /** @suppress */
    val colorData: Vector3AttributeData = Vector3AttributeData(colorId)

    /** @suppress */
    val intensityData: FloatAttributeData = FloatAttributeData(intensityId)

    /** @suppress */
    val rangeData: FloatAttributeData = FloatAttributeData(rangeId)

    /** @suppress */
    val directionData: Vector3AttributeData = Vector3AttributeData(directionId)

    /** @suppress */
    val spotOuterAngleData: FloatAttributeData = FloatAttributeData(spotOuterAngleId)

    /** @suppress */
    val spotInnerAngleData: FloatAttributeData = FloatAttributeData(spotInnerAngleId)

    /** @suppress */
    val castsShadowData: BooleanAttributeData = BooleanAttributeData(castsShadowId)

    /** @suppress */
    val enabledData: BooleanAttributeData = BooleanAttributeData(enabledId)

    /** @suppress */
    /** @suppress */
    override fun attributeCount(): Int = 9

    /** @suppress */
    override fun attributeNames(): Array<String> = attributeNames_

    /** @suppress */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          // Each index must match the slot number given to that property's delegate and the
          // entry's position in attributeKeys_, attributeTypes_ and attributeNames_. Reordering
          // one without the others maps a key onto the wrong attribute. An unknown key yields -1.
          R.id.light_type -> 0
          R.id.light_color -> 1
          R.id.light_intensity -> 2
          R.id.light_range -> 3
          R.id.light_direction -> 4
          R.id.light_spot_outer_angle -> 5
          R.id.light_spot_inner_angle -> 6
          R.id.light_casts_shadow -> 7
          // The highest index is 8, which is attributeCount() - 1. Adding an attribute means
          // extending this when, the delegate list, initLayout, attributeCount() and every
          // companion array together.
          R.id.light_enabled -> 8
          else -> -1
        }

    /** @suppress */
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    /** @suppress */
    override fun attributeKeys(): IntArray = attributeKeys_

    /** @suppress */
    override fun attributeTypes(): IntArray = attributeTypes_

    /** @suppress */
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    /** @suppress */
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /** @suppress */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /** @suppress */
  }
}
