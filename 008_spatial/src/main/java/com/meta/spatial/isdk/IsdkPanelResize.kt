/*
 * Declares an entity component that stores nine panel-resize settings as registered attributes
 * instead of plain fields. The companion object publishes the schema: key ids, primitive types,
 * enum classes, a name-to-id lookup and metadata, all listed in the same attribute order. Each
 * instance property delegates to an attribute object built from its name, its id, the owning
 * component and an initial value, so reads and writes go through that attribute. Constructor
 * arguments only seed those initial values, and the companion's factory builds an instance
 * entirely from the defaults.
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
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

/**
 * Every parameter is only the starting value for the matching delegated property below. With no
 * arguments the panel starts enabled in Simple mode, bounded between 0.3 by 0.3 and 1.5 by 1.5,
 * with aspect ratio kept, sensitivity 1.0, smoothing on with coefficient 15.0, and no active
 * corner.
 */
public class IsdkPanelResize(
    enabled: Boolean = true,
    resizeMode: ResizeMode = ResizeMode.Simple,
    minDimensions: Vector2 = Vector2(0.3f, 0.3f),
    maxDimensions: Vector2 = Vector2(1.5f, 1.5f),
    preserveAspectRatio: Boolean = true,
    resizeSensitivity: Float = 1.0f,
    smoothingEnabled: Boolean = true,
    smoothingDecayCoefficient: Float = 15.0f,
    activeResizeCorner: ResizeCornerState = ResizeCornerState.NONE
) : ComponentBase() {
  /**
   * Caching for this component follows the shared CB_EnableCaching setting rather than a choice
   * made in this class.
   */
  override var cachable: Boolean = CB_EnableCaching

  /**
   * Holds one schema shared by all instances. The key, type and metadata tables are each consulted
   * separately, so they must describe the nine attributes consistently.
   */
  public companion object : ComponentCompanion {
    /**
     * Type id of the component, which typeID() returns on every instance.
     */
    override val id: Int = R.id.isdk_panel_resize_class

    /**
     * Fixed count table handed out by attributeTypeCounts(). attributeTypeCountAvailable() always
     * returns true, so callers may rely on it.
     */
    public val attributeTypeCounts_: IntArray = intArrayOf(
        5,
        0,
        6,
        0,
    )
    override fun attributeTypeCountAvailable(): Boolean = true
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    /**
     * Key ids in declaration order. attributeTypes_ is read index by index against this array, so
     * inserting or reordering a key here needs the same change there.
     */
    public val attributeKeys_: IntArray = intArrayOf(
        R.id.isdk_panel_resize_enabled,
        R.id.isdk_panel_resize_resize_mode,
        R.id.isdk_panel_resize_min_dimensions,
        R.id.isdk_panel_resize_max_dimensions,
        R.id.isdk_panel_resize_preserve_aspect_ratio,
        R.id.isdk_panel_resize_resize_sensitivity,
        R.id.isdk_panel_resize_smoothing_enabled,
        R.id.isdk_panel_resize_smoothing_decay_coefficient,
        R.id.isdk_panel_resize_active_resize_corner,
    )
    override fun attributeKeys(): IntArray = attributeKeys_

    /**
     * Booleans and enums are stored as INT primitives. For example, index 1 (resizeMode) is INT
     * and its ResizeMode class is found through enumClassesMap_, while index 2 (minDimensions) is
     * VECTOR2.
     */
    public val attributeTypes_: IntArray = intArrayOf(
        AttributePrimitive.INT.ordinal,
        AttributePrimitive.INT.ordinal,
        AttributePrimitive.VECTOR2.ordinal,
        AttributePrimitive.VECTOR2.ordinal,
        AttributePrimitive.INT.ordinal,
        AttributePrimitive.FLOAT.ordinal,
        AttributePrimitive.INT.ordinal,
        AttributePrimitive.FLOAT.ordinal,
        AttributePrimitive.INT.ordinal,
    )
    override fun attributeTypes(): IntArray = attributeTypes_

    /**
     * Only the two enum-typed keys appear here, which lets their stored integers be mapped back to
     * ResizeMode or ResizeCornerState.
     */
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf(
        Pair(R.id.isdk_panel_resize_resize_mode, ResizeMode::class.java),
        Pair(R.id.isdk_panel_resize_active_resize_corner, ResizeCornerState::class.java),
    )
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Maps the property names used by the delegates to their ids. These strings must match those
     * names exactly.
     */
    public val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
        Pair("enabled", R.id.isdk_panel_resize_enabled),
        Pair("resizeMode", R.id.isdk_panel_resize_resize_mode),
        Pair("minDimensions", R.id.isdk_panel_resize_min_dimensions),
        Pair("maxDimensions", R.id.isdk_panel_resize_max_dimensions),
        Pair("preserveAspectRatio", R.id.isdk_panel_resize_preserve_aspect_ratio),
        Pair("resizeSensitivity", R.id.isdk_panel_resize_resize_sensitivity),
        Pair("smoothingEnabled", R.id.isdk_panel_resize_smoothing_enabled),
        Pair("smoothingDecayCoefficient", R.id.isdk_panel_resize_smoothing_decay_coefficient),
        Pair("activeResizeCorner", R.id.isdk_panel_resize_active_resize_corner),
    )
    /**
     * Returns null for any name not in the table, including a name that differs only in case.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_.get(keyString)

    /**
     * Repeats each key's stored type and name, so it must agree with attributeTypes_ and the
     * delegate names. For example, preserveAspectRatio is INT in both tables.
     */
    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
        Pair(R.id.isdk_panel_resize_enabled, Pair(RegisteredAttributeType.INT, "enabled")),
        Pair(R.id.isdk_panel_resize_resize_mode, Pair(RegisteredAttributeType.INT, "resizeMode")),
        Pair(R.id.isdk_panel_resize_min_dimensions, Pair(RegisteredAttributeType.VECTOR2, "minDimensions")),
        Pair(R.id.isdk_panel_resize_max_dimensions, Pair(RegisteredAttributeType.VECTOR2, "maxDimensions")),
        Pair(R.id.isdk_panel_resize_preserve_aspect_ratio, Pair(RegisteredAttributeType.INT, "preserveAspectRatio")),
        Pair(R.id.isdk_panel_resize_resize_sensitivity, Pair(RegisteredAttributeType.FLOAT, "resizeSensitivity")),
        Pair(R.id.isdk_panel_resize_smoothing_enabled, Pair(RegisteredAttributeType.INT, "smoothingEnabled")),
        Pair(R.id.isdk_panel_resize_smoothing_decay_coefficient, Pair(RegisteredAttributeType.FLOAT, "smoothingDecayCoefficient")),
        Pair(R.id.isdk_panel_resize_active_resize_corner, Pair(RegisteredAttributeType.INT, "activeResizeCorner")),
    )
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    /**
     * Builds an instance from constructor defaults only, so every attribute starts at the default
     * values listed on the constructor.
     */
    override val createDefaultInstance: () -> IsdkPanelResize = { IsdkPanelResize() }

    /**
     * Aliases of the resource ids, used by the property delegates below and by the data
     * descriptors.
     */
    public val enabledId: Int = R.id.isdk_panel_resize_enabled

    public val resizeModeId: Int = R.id.isdk_panel_resize_resize_mode

    public val minDimensionsId: Int = R.id.isdk_panel_resize_min_dimensions

    public val maxDimensionsId: Int = R.id.isdk_panel_resize_max_dimensions

    public val preserveAspectRatioId: Int = R.id.isdk_panel_resize_preserve_aspect_ratio

    public val resizeSensitivityId: Int = R.id.isdk_panel_resize_resize_sensitivity

    public val smoothingEnabledId: Int = R.id.isdk_panel_resize_smoothing_enabled

    public val smoothingDecayCoefficientId: Int = R.id.isdk_panel_resize_smoothing_decay_coefficient

    public val activeResizeCornerId: Int = R.id.isdk_panel_resize_active_resize_corner

    /**
     * Attribute data descriptors keyed by the same ids, one per attribute. Each is typed Boolean,
     * Enum, Vector2 or Float to match its property.
     */
    public val enabledData: BooleanAttributeData = BooleanAttributeData(enabledId)

    public val resizeModeData: EnumAttributeData = EnumAttributeData(resizeModeId)

    public val minDimensionsData: Vector2AttributeData = Vector2AttributeData(minDimensionsId)

    public val maxDimensionsData: Vector2AttributeData = Vector2AttributeData(maxDimensionsId)

    public val preserveAspectRatioData: BooleanAttributeData = BooleanAttributeData(preserveAspectRatioId)

    public val resizeSensitivityData: FloatAttributeData = FloatAttributeData(resizeSensitivityId)

    public val smoothingEnabledData: BooleanAttributeData = BooleanAttributeData(smoothingEnabledId)

    public val smoothingDecayCoefficientData: FloatAttributeData = FloatAttributeData(smoothingDecayCoefficientId)

    public val activeResizeCornerData: EnumAttributeData = EnumAttributeData(activeResizeCornerId)
  }

  /**
   * Reports the companion's id, so every instance shares one type id.
   */
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  /**
   * Returns the same Companion as companion(), so it is never null for this class.
   */
  override fun companionUnsafe(): ComponentCompanion? = Companion

  // Enables or disables panel resizing functionality
  public var enabled: Boolean by
      BooleanAttribute( "enabled", enabledId, this, enabled)

  // Controls the resize behavior
  public var resizeMode: ResizeMode by
      EnumAttribute( "resizeMode", resizeModeId, this, ResizeMode::class.java, resizeMode)

  // Minimum width and height that the panel can be resized to
  public var minDimensions: Vector2 by
      Vector2Attribute( "minDimensions", minDimensionsId, this, minDimensions)

  // Maximum width and height that the panel can be resized to
  public var maxDimensions: Vector2 by
      Vector2Attribute( "maxDimensions", maxDimensionsId, this, maxDimensions)

  // When enabled, maintains the aspect ratio of the panel during resize
  public var preserveAspectRatio: Boolean by
      BooleanAttribute( "preserveAspectRatio", preserveAspectRatioId, this, preserveAspectRatio)

  // How strongly the panel responds to resize handle movement
  public var resizeSensitivity: Float by
      FloatAttribute( "resizeSensitivity", resizeSensitivityId, this, resizeSensitivity)

  // When enabled, resize operations are smoothed
  public var smoothingEnabled: Boolean by
      BooleanAttribute( "smoothingEnabled", smoothingEnabledId, this, smoothingEnabled)

  // Decay coefficient used for smoothing resize operations
  public var smoothingDecayCoefficient: Float by
      FloatAttribute( "smoothingDecayCoefficient", smoothingDecayCoefficientId, this, smoothingDecayCoefficient)

  // The corner at which the panel is currently being resized
  public var activeResizeCorner: ResizeCornerState by
      EnumAttribute( "activeResizeCorner", activeResizeCornerId, this, ResizeCornerState::class.java, activeResizeCorner)
}
