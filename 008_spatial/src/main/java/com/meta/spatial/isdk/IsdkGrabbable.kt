/*
 * Declares an entity component that marks an object as grabbable and keeps its grab settings as
 * six registered attributes. Each property is delegated to an attribute wrapper keyed by a
 * resource id from the companion, so reads and writes go through the wrapper rather than plain
 * fields. The companion describes the schema: ids, primitive storage types, enum classes and name
 * lookups, all listed in the same key order. The framework builds components through
 * createDefaultInstance and reads the schema through the overridden accessors, so every table must
 * be kept in step when an attribute is added or renamed.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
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

/**
 * Constructor arguments only seed the attribute delegates; with no arguments the component is
 * enabled, NotGrabbed, Direct, responsiveness 0.15, a zero billboard vector and a billboard orbit minimum distance of 0.15.
 */
public class IsdkGrabbable(
  enabled: Boolean = true,
  grabState: IsdkGrabState = IsdkGrabState.NotGrabbed,
  movementType: IsdkGrabMovementType = IsdkGrabMovementType.Direct,
  responsiveness: Float = 0.15f,
  billboardOrientation: Vector3 = Vector3(0f, 0f, 0f),
  billboardOrbitMinDistance: Float = 0.15f,
) : ComponentBase() {
  public override var cachable: Boolean = CB_EnableCaching

  /**
   * Each delegate gets its name, its companion id, this component as owner and the constructor
   * value as its initial value; the id must match the entries in the companion tables.
   */
  public var enabled: Boolean by BooleanAttribute("enabled", enabledId, this@IsdkGrabbable, enabled)

  /**
   * The enum class is passed so the wrapper can map the stored value back to an IsdkGrabState
   * constant.
   */
  public var grabState: IsdkGrabState by EnumAttribute("grabState", grabStateId, this@IsdkGrabbable, IsdkGrabState::class.java, grabState)

  public var movementType: IsdkGrabMovementType by EnumAttribute("movementType", movementTypeId, this@IsdkGrabbable, IsdkGrabMovementType::class.java, movementType)

  public var responsiveness: Float by FloatAttribute("responsiveness", responsivenessId, this@IsdkGrabbable, responsiveness)

  public var billboardOrientation: Vector3 by Vector3Attribute("billboardOrientation", billboardOrientationId, this@IsdkGrabbable, billboardOrientation)

  public var billboardOrbitMinDistance: Float by FloatAttribute("billboardOrbitMinDistance", billboardOrbitMinDistanceId, this@IsdkGrabbable, billboardOrbitMinDistance)

  /**
   * The same value for every instance, so the framework can identify the component type without
   * reflection.
   */
  public override fun typeID(): Int = Companion.id

  public override fun companion(): ComponentCompanion = Companion

  public override fun companionUnsafe(): ComponentCompanion? = Companion

  public companion object : ComponentCompanion {
    public override val id: Int = R.id.isdk_grabbable_class

    public val enabledId: Int = R.id.isdk_grabbable_enabled

    public val grabStateId: Int = R.id.isdk_grabbable_grab_state

    public val movementTypeId: Int = R.id.isdk_grabbable_movement_type

    public val responsivenessId: Int = R.id.isdk_grabbable_responsiveness

    public val billboardOrientationId: Int = R.id.isdk_grabbable_billboard_orientation

    public val billboardOrbitMinDistanceId: Int = R.id.isdk_grabbable_billboard_orbit_min_distance

    /**
     * Returned unchanged by attributeTypeCounts, which the framework is told it may use because
     * attributeTypeCountAvailable returns true.
     */
    public val attributeTypeCounts_: IntArray = intArrayOf(3, 0, 5, 0)

    /**
     * This order is the schema order; attributeTypes_ is matched to it by index.
     */
    public val attributeKeys_: IntArray = intArrayOf(enabledId, grabStateId, movementTypeId, responsivenessId, billboardOrientationId, billboardOrbitMinDistanceId)

    /**
     * Index by index with attributeKeys_: enabled is stored as INT despite being a Boolean, and
     * both enums are stored as INT, so attributeTypes_ ends up with three INT entries followed by
     * FLOAT, VECTOR3 and FLOAT.
     */
    public val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.FLOAT.ordinal, AttributePrimitive.VECTOR3.ordinal, AttributePrimitive.FLOAT.ordinal)

    /**
     * Only the two INT keys that hold enums appear here; enabledId is absent, so its INT is not
     * decoded as an enum.
     */
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf(
        grabStateId to IsdkGrabState::class.java,
        movementTypeId to IsdkGrabMovementType::class.java)

    public val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
        "enabled" to enabledId,
        "grabState" to grabStateId,
        "movementType" to movementTypeId,
        "responsiveness" to responsivenessId,
        "billboardOrientation" to billboardOrientationId,
        "billboardOrbitMinDistance" to billboardOrbitMinDistanceId)

    /**
     * Pairs each id with its storage type and the same name string used by the delegates and
     * keyStringToKeyIntMap_.
     */
    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
        enabledId to Pair(RegisteredAttributeType.INT, "enabled"),
        grabStateId to Pair(RegisteredAttributeType.INT, "grabState"),
        movementTypeId to Pair(RegisteredAttributeType.INT, "movementType"),
        responsivenessId to Pair(RegisteredAttributeType.FLOAT, "responsiveness"),
        billboardOrientationId to Pair(RegisteredAttributeType.VECTOR3, "billboardOrientation"),
        billboardOrbitMinDistanceId to Pair(RegisteredAttributeType.FLOAT, "billboardOrbitMinDistance"))

    /**
     * Calls the no-argument constructor, so new instances always start from the constructor
     * defaults.
     */
    public override val createDefaultInstance: () -> IsdkGrabbable = {
        IsdkGrabbable()
    }

    /**
     * Key-only descriptors built from the same ids, one for each attribute.
     */
    public val enabledData: BooleanAttributeData = BooleanAttributeData(enabledId)

    public val grabStateData: EnumAttributeData = EnumAttributeData(grabStateId)

    public val movementTypeData: EnumAttributeData = EnumAttributeData(movementTypeId)

    public val responsivenessData: FloatAttributeData = FloatAttributeData(responsivenessId)

    public val billboardOrientationData: Vector3AttributeData = Vector3AttributeData(billboardOrientationId)

    public val billboardOrbitMinDistanceData: FloatAttributeData = FloatAttributeData(billboardOrbitMinDistanceId)

    public override fun attributeTypeCountAvailable(): Boolean = true

    public override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    public override fun attributeKeys(): IntArray = attributeKeys_

    public override fun attributeTypes(): IntArray = attributeTypes_

    public override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    public override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Names are case-sensitive and an unknown name yields null rather than an exception.
     */
    public override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }
}
