/*
 * Holds the grab constraints of an entity as an engine component: a lock bitmask, four min/max
 * ranges (scale, vertical, depth, lateral) and a maximum grabber count. Each public property
 * delegates to an IntAttribute or Vector2Attribute bound to a resource-id key and a slot index
 * from 0 to 5, which fits the six-slot layout made in init. The companion object describes the
 * same six attributes to the engine through parallel key, name and type arrays, a metadata map and
 * keyToIndex, all in that same slot order. LockFlags wraps the raw bitmask, and the lockFlags
 * property converts to and from lockFlagsValue.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData
import kotlin.jvm.JvmOverloads

public class IsdkGrabConstraints
/**
 * The default ranges run from -3.4028235E38f, which is -Float.MAX_VALUE, to Float.MAX_VALUE, so
 * they cover the whole finite float range.
 */
@JvmOverloads
constructor(
    lockFlagsValue: Int = 0,
    scaleMinMax: Vector2 = Vector2(-3.4028235E38f, Float.MAX_VALUE),
    verticalMinMax: Vector2 = Vector2(-3.4028235E38f, Float.MAX_VALUE),
    depthMinMax: Vector2 = Vector2(-3.4028235E38f, Float.MAX_VALUE),
    lateralMinMax: Vector2 = Vector2(-3.4028235E38f, Float.MAX_VALUE),
    maxGrabbers: Int = 1
) :
    ComponentBase() {
  init {
    // Sets up six attribute slots. This count must match attributeCount() and the slot indices 0
    // to 5 given to the delegates below.
    initLayout(6)
  }

  override fun typeID(): Int = componentTypeId

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  override var cachable: Boolean = CB_EnableCaching

  // Slot 0 holds the raw bitmask. The lockFlags property reads and writes this value, so both
  // views stay in step.
  public var lockFlagsValue: Int
      by IntAttribute(lockFlagsValueId, this, 0, lockFlagsValue)

  public var scaleMinMax: Vector2
      by Vector2Attribute(scaleMinMaxId, this, 1, scaleMinMax)

  public var verticalMinMax: Vector2
      by Vector2Attribute(verticalMinMaxId, this, 2, verticalMinMax)

  public var depthMinMax: Vector2
      by Vector2Attribute(depthMinMaxId, this, 3, depthMinMax)

  public var lateralMinMax: Vector2
      by Vector2Attribute(lateralMinMaxId, this, 4, lateralMinMax)

  public var maxGrabbers: Int
      by IntAttribute(maxGrabbersId, this, 5, maxGrabbers)

  // Each read wraps the stored int in a new LockFlags. Assigning SCALE or ROTATION stores 1 or 4,
  // which is 5.
  public var lockFlags: IsdkGrabConstraints.LockFlags
      get() = LockFlags.valueOf(lockFlagsValue)
      set(value) {
        lockFlagsValue = value.value
      }

  public companion object : ComponentCompanion {
    /** Integer key of this component type. */
    public override val id: Int
        get() = componentTypeId

    public val attributeTypeCounts_: IntArray = intArrayOf(2, 0, 8, 0)

    public override val createDefaultInstance: () -> IsdkGrabConstraints = { IsdkGrabConstraints() }

    /**
     * Maps each attribute key to the slot index used by its property delegate; for example,
     * depthMinMaxId gives 3. Any key not in this list gives -1.
     */
    public override fun keyToIndex(key: Int): Int =
        when (key) {
          lockFlagsValueId -> 0
          scaleMinMaxId -> 1
          verticalMinMaxId -> 2
          depthMinMaxId -> 3
          lateralMinMaxId -> 4
          maxGrabbersId -> 5
          else -> -1
        }

    public override fun attributeNames(): Array<String> = attributeNames_

    public override fun attributeKeys(): IntArray = attributeKeys_

    public override fun attributeTypes(): IntArray = attributeTypes_

    public override fun attributeCount(): Int = 6

    public override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    public override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    public override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    /**
     * Returns null for a name that is not one of the six attribute names.
     */
    public override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Both typeID() and the companion id return this key.
     */
    private val componentTypeId: Int = R.id.isdk_grab_constraints_class

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.isdk_grab_constraints_lock_flags_value to (RegisteredAttributeType.INT to "lockFlagsValue"),
          R.id.isdk_grab_constraints_scale_min_max to (RegisteredAttributeType.VECTOR2 to "scaleMinMax"),
          R.id.isdk_grab_constraints_vertical_min_max to (RegisteredAttributeType.VECTOR2 to "verticalMinMax"),
          R.id.isdk_grab_constraints_depth_min_max to (RegisteredAttributeType.VECTOR2 to "depthMinMax"),
          R.id.isdk_grab_constraints_lateral_min_max to (RegisteredAttributeType.VECTOR2 to "lateralMinMax"),
          R.id.isdk_grab_constraints_max_grabbers to (RegisteredAttributeType.INT to "maxGrabbers"))

    /**
     * The key array, the name array and the type array are parallel and in slot order. If one
     * attribute is reordered or added, all three arrays, the metadata map, keyToIndex and
     * attributeCount must change together.
     */
    public val attributeKeys_: IntArray = intArrayOf(
        R.id.isdk_grab_constraints_lock_flags_value, R.id.isdk_grab_constraints_scale_min_max,
        R.id.isdk_grab_constraints_vertical_min_max, R.id.isdk_grab_constraints_depth_min_max,
        R.id.isdk_grab_constraints_lateral_min_max, R.id.isdk_grab_constraints_max_grabbers
        )

    public val attributeNames_: Array<String> = arrayOf("lockFlagsValue", "scaleMinMax", "verticalMinMax", "depthMinMax",
        "lateralMinMax", "maxGrabbers")

    public val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal, AttributePrimitive.VECTOR2.ordinal,
        AttributePrimitive.VECTOR2.ordinal, AttributePrimitive.VECTOR2.ordinal, AttributePrimitive.VECTOR2.ordinal,
        AttributePrimitive.INT.ordinal)

    public val keyStringToKeyIntMap_: Map<String, Int> = mapOf( "lockFlagsValue" to R.id.isdk_grab_constraints_lock_flags_value,
          "scaleMinMax" to R.id.isdk_grab_constraints_scale_min_max,
          "verticalMinMax" to R.id.isdk_grab_constraints_vertical_min_max,
          "depthMinMax" to R.id.isdk_grab_constraints_depth_min_max,
          "lateralMinMax" to R.id.isdk_grab_constraints_lateral_min_max,
          "maxGrabbers" to R.id.isdk_grab_constraints_max_grabbers)

    /**
     * The map is empty because no attribute is stored as an enum; the lock bitmask is a plain Int
     * wrapped by a class.
     */
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    /** Key value of the `lockFlagsValue` attribute. */
    public val lockFlagsValueId: Int = R.id.isdk_grab_constraints_lock_flags_value

    /** Key value of the `scaleMinMax` attribute. */
    public val scaleMinMaxId: Int = R.id.isdk_grab_constraints_scale_min_max

    /** Key value of the `verticalMinMax` attribute. */
    public val verticalMinMaxId: Int = R.id.isdk_grab_constraints_vertical_min_max

    /** Key value of the `depthMinMax` attribute. */
    public val depthMinMaxId: Int = R.id.isdk_grab_constraints_depth_min_max

    /** Key value of the `lateralMinMax` attribute. */
    public val lateralMinMaxId: Int = R.id.isdk_grab_constraints_lateral_min_max

    /** Key value of the `maxGrabbers` attribute. */
    public val maxGrabbersId: Int = R.id.isdk_grab_constraints_max_grabbers

    /**
     * Each attribute key gets one shared data descriptor, created once when the companion is
     * initialised.
     */
    public val lockFlagsValueData: IntAttributeData = IntAttributeData(lockFlagsValueId)

    public val scaleMinMaxData: Vector2AttributeData = Vector2AttributeData(scaleMinMaxId)

    public val verticalMinMaxData: Vector2AttributeData = Vector2AttributeData(verticalMinMaxId)

    public val depthMinMaxData: Vector2AttributeData = Vector2AttributeData(depthMinMaxId)

    public val lateralMinMaxData: Vector2AttributeData = Vector2AttributeData(lateralMinMaxId)

    public val maxGrabbersData: IntAttributeData = IntAttributeData(maxGrabbersId)
  }

  // Treats value as a bit set in which SCALE is 1, POSITION is 2 and ROTATION is 4. The or
  // function merges two sets.
  public class LockFlags(public val value: Int) {
    public infix fun or(other: IsdkGrabConstraints.LockFlags): IsdkGrabConstraints.LockFlags =
        IsdkGrabConstraints.LockFlags(value or other.value)

    /**
     * Returns true if the two sets share any bit, so ALL (7) contains POSITION (2) because 7 and 2
     * gives 2. NONE is never contained, since 0 shares no bit.
     */
    public operator fun contains(flag: IsdkGrabConstraints.LockFlags): Boolean = (value and flag.value) != 0

    public companion object {
      /**
       * Accepts any Int without checking it, so unknown higher bits are kept as they are.
       */
      public fun valueOf(value: Int): IsdkGrabConstraints.LockFlags = LockFlags(value)

      public val NONE: IsdkGrabConstraints.LockFlags = LockFlags(0)

      public val SCALE: IsdkGrabConstraints.LockFlags = LockFlags(1)

      public val POSITION: IsdkGrabConstraints.LockFlags = LockFlags(2)

      public val ROTATION: IsdkGrabConstraints.LockFlags = LockFlags(4)

      /**
       * ALL is 7, the same as SCALE or POSITION or ROTATION (1 | 2 | 4).
       */
      public val ALL: IsdkGrabConstraints.LockFlags = LockFlags(7)
    }
  }
}
