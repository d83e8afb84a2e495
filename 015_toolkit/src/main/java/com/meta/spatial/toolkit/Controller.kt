/*
 * Holds a controller's button bitmasks, active flag, type and touch and laser switches as a
 * component whose seven properties are stored in attribute delegates rather than plain fields.
 * Each delegate is built from a property name, an integer key from the companion and this
 * component, so reads and writes go through the attribute layer. The companion supplies the static
 * schema (key arrays, per-key types, enum classes and name-to-key lookups), which the component
 * machinery reads through the overridden accessors. The bitmask helpers at the end combine
 * buttonState with changedButtons to tell held, newly pressed and newly released buttons apart.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/**
 * Constructor arguments only seed the delegates; with all defaults a Controller is an inactive
 * CONTROLLER with no buttons held, direct touch off and the laser on.
 */
class Controller(
    buttonState: Int = 0,
    changedButtons: Int = 0,
    isActive: Boolean = false,
    type: ControllerType = ControllerType.CONTROLLER,
    directTouchEnabled: Boolean = false,
    directTouchButtonState: Int = 0,
    laserEnabled: Boolean = true,
) : ComponentBase() {

  /**
   * Starts from the shared CB_EnableCaching setting, but since it is a var a single instance can
   * change it.
   */
  override var cachable: Boolean = CB_EnableCaching

  /**
   * The key ids are companion members, which exist before any instance is constructed, so these
   * initializers can read them.
   */
  private val buttonStateDelegate = IntAttribute("buttonState", buttonStateId, this, buttonState)
  private val changedButtonsDelegate = IntAttribute("changedButtons", changedButtonsId, this, changedButtons)
  private val isActiveDelegate = BooleanAttribute("isActive", isActiveId, this, isActive)
  /**
   * The enum delegate also receives ControllerType's class, matching the entry for typeId in
   * enumClassesMap_.
   */
  private val typeDelegate = EnumAttribute("type", typeId, this, ControllerType::class.java, type)
  private val directTouchEnabledDelegate = BooleanAttribute("directTouchEnabled", directTouchEnabledId, this, directTouchEnabled)
  private val directTouchButtonStateDelegate = IntAttribute("directTouchButtonState", directTouchButtonStateId, this, directTouchButtonState)
  private val laserEnabledDelegate = BooleanAttribute("laserEnabled", laserEnabledId, this, laserEnabled)

  override fun companion(): ComponentCompanion {
    return Companion
  }

  /**
   * Returns the same non-null Companion as companion(), despite the nullable return type.
   */
  override fun companionUnsafe(): ComponentCompanion? {
    return Companion
  }

  override fun typeID(): Int {
    return Companion.id
  }

  var buttonState by buttonStateDelegate
  var changedButtons by changedButtonsDelegate
  var isActive by isActiveDelegate
  var type: ControllerType by typeDelegate
  var directTouchEnabled by directTouchEnabledDelegate
  var directTouchButtonState by directTouchButtonStateDelegate
  var laserEnabled by laserEnabledDelegate

  companion object : ComponentCompanion {
    override val id: Int = R.id.controller_class

    /**
     * The first entry, 7, equals the number of keys in attributeKeys_, all of which are registered
     * as INT; the other slots are zero.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(7, 0, 0, 0)

    val attributeKeys_: IntArray = intArrayOf(R.id.controller_button_state, R.id.controller_changed_buttons, R.id.controller_is_active, R.id.controller_type, R.id.controller_direct_touch_enabled, R.id.controller_direct_touch_button_state, R.id.controller_laser_enabled)

    /**
     * Same length and order as attributeKeys_, and the boolean and enum attributes are listed as
     * INT too, so adding an attribute means extending both arrays and raising the count above.
     */
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf(
      R.id.controller_type to ControllerType::class.java,
    )

    /**
     * Names must match exactly, case included; keyStringToKeyIntMap returns null for any name not
     * listed here.
     */
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
      "buttonState" to R.id.controller_button_state,
      "changedButtons" to R.id.controller_changed_buttons,
      "isActive" to R.id.controller_is_active,
      "type" to R.id.controller_type,
      "directTouchEnabled" to R.id.controller_direct_touch_enabled,
      "directTouchButtonState" to R.id.controller_direct_touch_button_state,
      "laserEnabled" to R.id.controller_laser_enabled,
    )

    /**
     * Maps each key back to its property name, again with INT as the registered type for all
     * seven.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
      R.id.controller_button_state to Pair(RegisteredAttributeType.INT, "buttonState"),
      R.id.controller_changed_buttons to Pair(RegisteredAttributeType.INT, "changedButtons"),
      R.id.controller_is_active to Pair(RegisteredAttributeType.INT, "isActive"),
      R.id.controller_type to Pair(RegisteredAttributeType.INT, "type"),
      R.id.controller_direct_touch_enabled to Pair(RegisteredAttributeType.INT, "directTouchEnabled"),
      R.id.controller_direct_touch_button_state to Pair(RegisteredAttributeType.INT, "directTouchButtonState"),
      R.id.controller_laser_enabled to Pair(RegisteredAttributeType.INT, "laserEnabled"),
    )

    /**
     * Builds a Controller from the constructor defaults alone.
     */
    override val createDefaultInstance: () -> Controller = { Controller() }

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
     * These ids repeat the values in attributeKeys_, and the delegates above are built from them.
     */
    val buttonStateId = R.id.controller_button_state
    val changedButtonsId = R.id.controller_changed_buttons
    val isActiveId = R.id.controller_is_active
    val typeId = R.id.controller_type
    val directTouchEnabledId = R.id.controller_direct_touch_enabled
    val directTouchButtonStateId = R.id.controller_direct_touch_button_state
    val laserEnabledId = R.id.controller_laser_enabled

    /**
     * Unlike the all-INT type tables, each data object's kind (int, boolean or enum) matches the
     * delegate of the same property.
     */
    val buttonStateData = IntAttributeData(buttonStateId)
    val changedButtonsData = IntAttributeData(changedButtonsId)
    val isActiveData = BooleanAttributeData(isActiveId)
    val typeData = EnumAttributeData(typeId)
    val directTouchEnabledData = BooleanAttributeData(directTouchEnabledId)
    val directTouchButtonStateData = IntAttributeData(directTouchButtonStateId)
    val laserEnabledData = BooleanAttributeData(laserEnabledId)
  }

  // True while any of the given buttons is held.
  fun isDown(buttonBits: Int): Boolean = (buttonState and buttonBits) != 0

  // True when any of the given buttons changed to held in this update.
  fun isPressed(buttonBits: Int): Boolean = (buttonState and changedButtons and buttonBits) != 0

  // True when any of the given buttons changed to not held in this update.
  fun isReleased(buttonBits: Int): Boolean = (buttonState.inv() and changedButtons and buttonBits) != 0
}
