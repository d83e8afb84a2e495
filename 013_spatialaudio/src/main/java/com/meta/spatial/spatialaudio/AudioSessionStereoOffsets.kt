package com.meta.spatial.spatialaudio

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData

import kotlin.Pair
import kotlin.collections.mapOf

/**
 * Component holding per-ear offsets and the space they are given in. Defaults are two zero vectors
 * and LOCAL_SPACE.
 */
class AudioSessionStereoOffsets(
    left: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
    right: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
    mode: StereoOffsetMode = StereoOffsetMode.LOCAL_SPACE,
) : ComponentBase() {
  /**
   * Keys and types are listed in the same order: left, right, mode. The count array has 1 in the
   * first slot for the int-stored mode. It has 6 in the third slot, which matches two Vector3
   * attributes of three components each. Changing an attribute means updating the counts, keys,
   * types, name map and metadata together.
   */
  companion object : ComponentCompanion {
    /** ID for the data model types. **/
    override val id: Int = R.id.audio_session_stereo_offsets_class

    /** Number of attributes per primitive storage kind. **/
    val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 6, 0)

    /** Keys of the attributes of this component. **/
    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.audio_session_stereo_offsets_left,
            R.id.audio_session_stereo_offsets_right,
            R.id.audio_session_stereo_offsets_mode,
        )

    /** Primitive storage type of each attribute; enums are stored as ints. **/
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.VECTOR3.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    /** Enum classes of the enum attributes, by attribute key. **/
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.audio_session_stereo_offsets_mode to StereoOffsetMode::class.java)

    /** Maps attribute names to attribute keys. **/
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "left" to R.id.audio_session_stereo_offsets_left,
            "right" to R.id.audio_session_stereo_offsets_right,
            "mode" to R.id.audio_session_stereo_offsets_mode,
        )

    /** Registered type and name of each attribute, by attribute key. **/
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.audio_session_stereo_offsets_left to Pair(RegisteredAttributeType.VECTOR3, "left"),
            R.id.audio_session_stereo_offsets_right to
                Pair(RegisteredAttributeType.VECTOR3, "right"),
            R.id.audio_session_stereo_offsets_mode to Pair(RegisteredAttributeType.INT, "mode"),
        )

    /** Provides a factory function to generate the component with default values. **/
    override val createDefaultInstance: () -> AudioSessionStereoOffsets = {
      AudioSessionStereoOffsets()
    }

    /** Unique ID for this attribute. **/
    val leftId: Int = R.id.audio_session_stereo_offsets_left

    /** Unique ID for this attribute. **/
    val rightId: Int = R.id.audio_session_stereo_offsets_right

    /** Unique ID for this attribute. **/
    val modeId: Int = R.id.audio_session_stereo_offsets_mode

    /** AttributeData object for this attribute. **/
    val leftData: Vector3AttributeData = Vector3AttributeData(leftId)

    /** AttributeData object for this attribute. **/
    val rightData: Vector3AttributeData = Vector3AttributeData(rightId)

    /** AttributeData object for this attribute. **/
    val modeData: EnumAttributeData = EnumAttributeData(modeId)

    /**
     * Always true, so callers can rely on attributeTypeCounts() for this component.
     */
    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name other than "left", "right" or "mode".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }

  /** Indicates whether this component should be cached. **/
  override var cachable: Boolean = CB_EnableCaching

  /** The offset to the left ear. **/
  var left: Vector3 by Vector3Attribute("left", leftId, this, left)

  /** The offset to the right ear. **/
  var right: Vector3 by Vector3Attribute("right", rightId, this, right)

  /** Indicates if the stereo offsets are provided in global or local space. **/
  var mode: StereoOffsetMode by EnumAttribute("mode", modeId, this, StereoOffsetMode::class.java, mode)

  /**
   * Returns the companion id, so the instance and its companion report the same type.
   */
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  /**
   * Never null here, because the companion always exists.
   */
  override fun companionUnsafe(): ComponentCompanion? = Companion
}
