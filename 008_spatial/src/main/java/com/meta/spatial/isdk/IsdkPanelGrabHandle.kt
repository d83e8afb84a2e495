/*
 * Declares an entity component holding seven panel grab-handle settings: four Vector4 values, two
 * Float values and one Vector2 value. Each constructor argument becomes the default of an
 * attribute object bound to a fixed slot, and a public property delegates reads and writes to that
 * object. The companion object gives the framework the type id, a factory for a default instance
 * and parallel lookup tables for the attributes. A key can be mapped to a slot with keyToIndex,
 * and a name to a key with keyStringToKeyIntMap. The slot index given to each attribute, the
 * position in the key, type and name arrays, and the keyToIndex result must all agree for the same
 * attribute.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData
import com.meta.spatial.core.Vector4
import com.meta.spatial.core.Vector4Attribute
import com.meta.spatial.core.Vector4AttributeData

class IsdkPanelGrabHandle
@JvmOverloads
constructor(
    grabHandleCollisionWidths: Vector4 = Vector4(0.061f, 0.061f, 0.061f, 0.061f),
    resizeCornerCollisionSizes: Vector4 = Vector4(0.105f, 0.105f, 0.105f, 0.105f),
    resizeCornerCollisionInset: Float = 0.015f,
    outset: Vector4 = Vector4(0.0f, 0.0f, 0.0f, 0.0f),
    zOffset: Float = 0.0f,
    color: Vector4 = Vector4(0.9137f, 0.9137f, 0.9137f, 1.0f),
    scaleFactor: Vector2 = Vector2(1.0f, 1.0f),
) : ComponentBase() {
  // Set from the shared CB_EnableCaching value rather than a per-component choice.
  override var cachable: Boolean = CB_EnableCaching

  // Kotlin runs initializers in declaration order, so this block runs before any attribute below
  // is created with this as its owner.
  init {
    // Seven matches attributeCount() and the slot indices 0 to 6 used below; adding an attribute
    // means changing all of them together.
    initLayout(7)
  }

  // Slot 0; keyToIndex returns 0 for the same key, and the key, type and name arrays list this
  // attribute first.
  private val grabHandleCollisionWidthsAttribute: Vector4Attribute =
      Vector4Attribute(
          grabHandleCollisionWidthsId,
          this,
          0,
          grabHandleCollisionWidths,
      )

  // Reads and writes go through the attribute object's delegate methods, not through a field of
  // this class.
  var grabHandleCollisionWidths by grabHandleCollisionWidthsAttribute

  private val resizeCornerCollisionSizesAttribute: Vector4Attribute =
      Vector4Attribute(
          resizeCornerCollisionSizesId,
          this,
          1,
          resizeCornerCollisionSizes,
      )

  var resizeCornerCollisionSizes by resizeCornerCollisionSizesAttribute

  private val resizeCornerCollisionInsetAttribute: FloatAttribute =
      FloatAttribute(
          resizeCornerCollisionInsetId,
          this,
          2,
          resizeCornerCollisionInset,
      )

  var resizeCornerCollisionInset by resizeCornerCollisionInsetAttribute

  // Slot 3; a zero vector by default, so the default outset adds nothing on any side.
  private val outsetAttribute: Vector4Attribute =
      Vector4Attribute(
          outsetId,
          this,
          3,
          outset,
      )

  var outset by outsetAttribute

  private val zOffsetAttribute: FloatAttribute =
      FloatAttribute(
          zOffsetId,
          this,
          4,
          zOffset,
      )

  var zOffset by zOffsetAttribute

  private val colorAttribute: Vector4Attribute =
      Vector4Attribute(
          colorId,
          this,
          5,
          color,
      )

  var color by colorAttribute

  // The last slot, 6, is the only Vector2 attribute; its default of (1, 1) leaves values unchanged
  // under scaling.
  private val scaleFactorAttribute: Vector2Attribute =
      Vector2Attribute(
          scaleFactorId,
          this,
          6,
          scaleFactor,
      )

  var scaleFactor by scaleFactorAttribute

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  // Returns the same companion as companion(), so for this type it is never null.
  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.isdk_panel_grab_handle_class

    /**
     * Calls the constructor with no arguments, so every attribute starts from the defaults in the
     * parameter list.
     */
    override val createDefaultInstance: Function0<IsdkPanelGrabHandle> = {
      IsdkPanelGrabHandle()
    }

    override fun attributeCount(): Int = 7

    /**
     * Returned unchanged by attributeTypeCounts(); its four entries must be kept in step with
     * attributeTypes_ whenever an attribute is added or removed.
     */
    val attributeTypeCounts_ =
        intArrayOf(
            0,
            0,
            20,
            0,
        )

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Turns a resource key into a slot index; for example, the outset key gives 3, the index
     * passed to outsetAttribute. Any key from another component gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.isdk_panel_grab_handle_grab_handle_collision_widths -> 0
          R.id.isdk_panel_grab_handle_resize_corner_collision_sizes -> 1
          R.id.isdk_panel_grab_handle_resize_corner_collision_inset -> 2
          R.id.isdk_panel_grab_handle_outset -> 3
          R.id.isdk_panel_grab_handle_z_offset -> 4
          R.id.isdk_panel_grab_handle_color -> 5
          R.id.isdk_panel_grab_handle_scale_factor -> 6
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * A plain map lookup, so it is case-sensitive and gives null for an unknown name; "zOffset"
     * maps to the z-offset key, which keyToIndex then turns into 4.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Listed in slot order, so position i holds the key whose keyToIndex result is i.
     */
    val attributeKeys_ =
        intArrayOf(
            R.id.isdk_panel_grab_handle_grab_handle_collision_widths,
            R.id.isdk_panel_grab_handle_resize_corner_collision_sizes,
            R.id.isdk_panel_grab_handle_resize_corner_collision_inset,
            R.id.isdk_panel_grab_handle_outset,
            R.id.isdk_panel_grab_handle_z_offset,
            R.id.isdk_panel_grab_handle_color,
            R.id.isdk_panel_grab_handle_scale_factor,
        )
    /**
     * Enum ordinals listed in the same slot order as attributeKeys_.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.VECTOR2.ordinal,
        )
    /**
     * Empty because none of the seven attributes is an enum.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf<Int, Class<out Enum<*>>>()
    val keyStringToKeyIntMap_ =
        mapOf<String, Int>(
            "grabHandleCollisionWidths" to R.id.isdk_panel_grab_handle_grab_handle_collision_widths,
            "resizeCornerCollisionSizes" to
                R.id.isdk_panel_grab_handle_resize_corner_collision_sizes,
            "resizeCornerCollisionInset" to
                R.id.isdk_panel_grab_handle_resize_corner_collision_inset,
            "outset" to R.id.isdk_panel_grab_handle_outset,
            "zOffset" to R.id.isdk_panel_grab_handle_z_offset,
            "color" to R.id.isdk_panel_grab_handle_color,
            "scaleFactor" to R.id.isdk_panel_grab_handle_scale_factor,
        )
    /**
     * Same order as attributeKeys_, and spelled the same as the property names and the keys of
     * keyStringToKeyIntMap_.
     */
    val attributeNames_ =
        arrayOf(
            "grabHandleCollisionWidths",
            "resizeCornerCollisionSizes",
            "resizeCornerCollisionInset",
            "outset",
            "zOffset",
            "color",
            "scaleFactor",
        )
    /**
     * Indexed by key rather than slot; each entry pairs a registered type that matches
     * attributeTypes_ with the attribute's name.
     */
    val attrMetaData_:
        Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.isdk_panel_grab_handle_grab_handle_collision_widths to
                Pair(RegisteredAttributeType.VECTOR4, "grabHandleCollisionWidths"),
            R.id.isdk_panel_grab_handle_resize_corner_collision_sizes to
                Pair(RegisteredAttributeType.VECTOR4, "resizeCornerCollisionSizes"),
            R.id.isdk_panel_grab_handle_resize_corner_collision_inset to
                Pair(RegisteredAttributeType.FLOAT, "resizeCornerCollisionInset"),
            R.id.isdk_panel_grab_handle_outset to
                Pair(RegisteredAttributeType.VECTOR4, "outset"),
            R.id.isdk_panel_grab_handle_z_offset to
                Pair(RegisteredAttributeType.FLOAT, "zOffset"),
            R.id.isdk_panel_grab_handle_color to Pair(RegisteredAttributeType.VECTOR4, "color"),
            R.id.isdk_panel_grab_handle_scale_factor to
                Pair(RegisteredAttributeType.VECTOR2, "scaleFactor"),
        )

    val grabHandleCollisionWidthsId: Int = R.id.isdk_panel_grab_handle_grab_handle_collision_widths

    val resizeCornerCollisionSizesId: Int =
        R.id.isdk_panel_grab_handle_resize_corner_collision_sizes

    val resizeCornerCollisionInsetId: Int =
        R.id.isdk_panel_grab_handle_resize_corner_collision_inset

    val outsetId: Int = R.id.isdk_panel_grab_handle_outset

    val zOffsetId: Int = R.id.isdk_panel_grab_handle_z_offset

    val colorId: Int = R.id.isdk_panel_grab_handle_color

    val scaleFactorId: Int = R.id.isdk_panel_grab_handle_scale_factor

    /**
     * Each data object is built from the same id as its attribute field, so both refer to the same
     * key.
     */
    val grabHandleCollisionWidthsData = Vector4AttributeData(grabHandleCollisionWidthsId)

    val resizeCornerCollisionSizesData = Vector4AttributeData(resizeCornerCollisionSizesId)

    val resizeCornerCollisionInsetData = FloatAttributeData(resizeCornerCollisionInsetId)

    val outsetData = Vector4AttributeData(outsetId)

    val zOffsetData = FloatAttributeData(zOffsetId)

    val colorData = Vector4AttributeData(colorId)

    val scaleFactorData = Vector2AttributeData(scaleFactorId)
  }
}
