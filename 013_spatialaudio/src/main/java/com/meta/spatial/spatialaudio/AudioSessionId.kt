package com.meta.spatial.spatialaudio

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

import kotlin.Pair
import kotlin.collections.mapOf

/**
 * Component holding an audio session ID and an AudioType. A default instance has ID 0 and type
 * SOUNDFIELD.
 */
class AudioSessionId(
    audioSessionId: Int = 0,
    type: AudioType = AudioType.SOUNDFIELD,
) : ComponentBase() {
  /**
   * The arrays and maps below describe the same two attributes and must agree. Index i of
   * attributeKeys_ pairs with index i of attributeTypes_. Adding an attribute means updating the
   * counts, keys, types, name map and metadata together.
   */
  companion object : ComponentCompanion {
    /** ID for the data model types. **/
    override val id: Int = R.id.audio_session_id_class

    /** Number of attributes per primitive storage kind. **/
    val attributeTypeCounts_: IntArray = intArrayOf(2, 0, 0, 0)

    /** Keys of the attributes of this component. **/
    val attributeKeys_: IntArray =
        intArrayOf(R.id.audio_session_id_audio_session_id, R.id.audio_session_id_type)

    /** Primitive storage type of each attribute; enums are stored as ints. **/
    val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal)

    /** Enum classes of the enum attributes, by attribute key. **/
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.audio_session_id_type to AudioType::class.java)

    /** Maps attribute names to attribute keys. **/
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "audioSessionId" to R.id.audio_session_id_audio_session_id,
            "type" to R.id.audio_session_id_type,
        )

    /** Registered type and name of each attribute, by attribute key. **/
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.audio_session_id_audio_session_id to
                Pair(RegisteredAttributeType.INT, "audioSessionId"),
            R.id.audio_session_id_type to Pair(RegisteredAttributeType.INT, "type"),
        )

    /** Provides a factory function to generate the component with default values. **/
    override val createDefaultInstance: () -> AudioSessionId = { AudioSessionId() }

    /** Unique ID for this attribute. **/
    val audioSessionIdId: Int = R.id.audio_session_id_audio_session_id

    /** Unique ID for this attribute. **/
    val typeId: Int = R.id.audio_session_id_type

    /** AttributeData object for this attribute. **/
    val audioSessionIdData: IntAttributeData = IntAttributeData(audioSessionIdId)

    /** AttributeData object for this attribute. **/
    val typeData: EnumAttributeData = EnumAttributeData(typeId)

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
     * Returns null for any name other than "audioSessionId" or "type".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }

  /** Indicates whether this component should be cached. **/
  override var cachable: Boolean = CB_EnableCaching

  /** Spatial Audio session Id of the audio source. **/
  var audioSessionId: Int by IntAttribute("audioSessionId", audioSessionIdId, this, audioSessionId)

  /** Indicates the type of audio handling the source will undergo. **/
  var type: AudioType by EnumAttribute("type", typeId, this, AudioType::class.java, type)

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
