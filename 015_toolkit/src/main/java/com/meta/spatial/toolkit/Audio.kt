/*
 * Data-model component holding a sound source string and a float volume for an entity, with
 * defaults "" and 1.0f. The companion publishes the attribute ids, primitive kinds, names and
 * metadata that the component framework reads, while the two properties delegate storage to
 * attribute objects keyed by the same ids, so these tables must be kept in step when an attribute
 * is added.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

@Suppress("INTERNAL_FAKE_OVERRIDE_IMPLEMENTATION") // for 'fun typeID()'
class Audio(audio: String = "", volume: Float = 1.0f) : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int get() = typeId

    override fun attributeTypeCountAvailable() = true

    private val typeId = R.id.audio_class

    /**
     * Two entries of one and two of zero, summing to the two attributes listed in attributeKeys_.
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 1, 1)

    /**
     * Parallel to attributeTypes_: index 0 is the audio string, index 1 the volume float.
     */
    val attributeKeys_ = intArrayOf(R.id.audio_audio, R.id.audio_volume)

    val attributeTypes_ =
        intArrayOf(AttributePrimitive.STRING.ordinal, AttributePrimitive.FLOAT.ordinal)

    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

    val keyStringToKeyIntMap_ = mapOf<String, Int>("audio" to R.id.audio_audio, "volume" to R.id.audio_volume)

    val attrMetaData_ = mapOf<Int, Pair<RegisteredAttributeType, String>>(R.id.audio_audio to Pair(RegisteredAttributeType.STRING, "audio"), R.id.audio_volume to Pair(RegisteredAttributeType.FLOAT, "volume"))

    /**
     * Builds an instance with the constructor defaults, audio "" and volume 1.0f.
     */
    override val createDefaultInstance: () -> Audio = { Audio() }

    override fun attributeTypeCounts() = attributeTypeCounts_

    override fun attributeKeys() = attributeKeys_

    override fun attributeTypes() = attributeTypes_

    override fun attributeMetaData() = attrMetaData_

    override fun enumClassesMap() = enumClassesMap_

    /**
     * Returns null for any name other than "audio" or "volume".
     */
    override fun keyStringToKeyIntMap(keyString: String) = keyStringToKeyIntMap_.get(keyString)

    val audioId = R.id.audio_audio

    val volumeId = R.id.audio_volume

    val audioData = StringAttributeData(audioId)

    val volumeData = FloatAttributeData(volumeId)

  }

  override var cachable = CB_EnableCaching

  /**
   * Each delegate gets the attribute name, its id, this component as owner and the constructor
   * argument as its starting value.
   */
  var audio: String by StringAttribute(
        "audio",
        audioId,
        this,
        audio
)

  var volume: Float by FloatAttribute(
        "volume",
        volumeId,
        this,
        volume
)

  override fun typeID(): Int = typeId
  override fun companion(): ComponentCompanion = Companion
  override fun companionUnsafe(): ComponentCompanion? = Companion
}
