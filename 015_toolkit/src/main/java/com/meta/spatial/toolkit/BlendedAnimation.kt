/*
 * Holds blended-animation playback settings for an entity: play or pause state, speed, playback
 * type, track number and blend duration in milliseconds. Each property is delegated to an
 * attribute object tied to an integer resource id, so reads and writes go through the component's
 * attribute storage rather than plain fields. The companion object describes this layout to the
 * runtime: keys, primitive types, per-type counts, enum classes and name lookups. Its arrays and
 * maps list the same five attributes, and an added or retyped attribute has to be reflected in
 * each of them.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class BlendedAnimation(
    playbackState: BlendedPlaybackState = BlendedPlaybackState.PLAYING,
    playbackSpeed: Float = 1.0f,
    playbackType: BlendedPlaybackType = BlendedPlaybackType.LOOP,
    track: Int = 0,
    blendDurationMs: Int = 200
) : ComponentBase() {

    override var cachable: Boolean = CB_EnableCaching

    /**
     * The constructor argument is only the starting value. The enum class passed here matches the
     * one registered for this key in enumClassesMap_.
     */
    var playbackState: BlendedPlaybackState by EnumAttribute(
            "playbackState",
            BlendedAnimation.playbackStateId,
            this,
            BlendedPlaybackState::class.java,
            playbackState)

    var playbackSpeed: Float by FloatAttribute(
            "playbackSpeed", BlendedAnimation.playbackSpeedId, this, playbackSpeed)

    var playbackType: BlendedPlaybackType by EnumAttribute(
            "playbackType",
            BlendedAnimation.playbackTypeId,
            this,
            BlendedPlaybackType::class.java,
            playbackType)

    var track: Int by IntAttribute("track", BlendedAnimation.trackId, this, track)

    var blendDurationMs: Int by IntAttribute(
            "blendDurationMs", BlendedAnimation.blendDurationMsId, this, blendDurationMs)

    companion object : ComponentCompanion {
        // Builds an instance from the constructor defaults: PLAYING, speed 1.0, LOOP, track 0 and
        // a 200 ms blend.
        override val createDefaultInstance: () -> BlendedAnimation = { -> BlendedAnimation() }

        override val id = R.id.blended_animation_class

        // Attribute count per primitive type
        val attributeTypeCounts_ = intArrayOf(4, 0, 1, 0)

        // Index i here pairs with index i in attributeTypes_, so the two arrays must keep the same
        // order.
        val attributeKeys_ =
                intArrayOf(
                        R.id.blended_animation_playback_state,
                        R.id.blended_animation_playback_speed,
                        R.id.blended_animation_playback_type,
                        R.id.blended_animation_track,
                        R.id.blended_animation_blend_duration_ms)

        // Both enum attributes are declared as INT, so their values are stored as integers
        // alongside track and blendDurationMs. That gives four INT entries and one FLOAT entry,
        // which matches the 4 and 1 in attributeTypeCounts_ (total five).
        val attributeTypes_ =
                intArrayOf(
                        AttributePrimitive.INT.ordinal,
                        AttributePrimitive.FLOAT.ordinal,
                        AttributePrimitive.INT.ordinal,
                        AttributePrimitive.INT.ordinal,
                        AttributePrimitive.INT.ordinal)
        // Lists only the two enum-typed keys. The INT and FLOAT attributes have no entry here.
        val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
                mapOf(
                        R.id.blended_animation_playback_state to BlendedPlaybackState::class.java,
                        R.id.blended_animation_playback_type to BlendedPlaybackType::class.java)

        // The string keys are the same names passed to the property delegates, so a renamed
        // property must be renamed here as well.
        val keyStringToKeyIntMap_ =
                mapOf(
                        "playbackState" to R.id.blended_animation_playback_state,
                        "playbackSpeed" to R.id.blended_animation_playback_speed,
                        "playbackType" to R.id.blended_animation_playback_type,
                        "track" to R.id.blended_animation_track,
                        "blendDurationMs" to R.id.blended_animation_blend_duration_ms,
                )
        // Pairs each key with its registered type and name. The two enum keys again appear as INT.
        val attrMetaData_ =
                mapOf(
                        R.id.blended_animation_playback_state to
                                Pair(RegisteredAttributeType.INT, "playbackState"),
                        R.id.blended_animation_playback_speed to
                                Pair(RegisteredAttributeType.FLOAT, "playbackSpeed"),
                        R.id.blended_animation_playback_type to
                                Pair(RegisteredAttributeType.INT, "playbackType"),
                        R.id.blended_animation_track to Pair(RegisteredAttributeType.INT, "track"),
                        R.id.blended_animation_blend_duration_ms to
                                Pair(
                                        RegisteredAttributeType.INT,
                                        "blendDurationMs",
                                ),
                )

        // Reports that attributeTypeCounts() returns real data for this component.
        override fun attributeTypeCountAvailable(): Boolean = true

        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

        override fun attributeKeys(): IntArray = attributeKeys_

        override fun attributeTypes(): IntArray = attributeTypes_

        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
                attrMetaData_

        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

        // Gives null for any name that is not one of the five attribute names.
        override fun keyStringToKeyIntMap(keyString: String): Int? =
                keyStringToKeyIntMap_[keyString]

        // The property delegates read these ids when each instance is built.
        val playbackStateId: Int = R.id.blended_animation_playback_state
        val playbackSpeedId: Int = R.id.blended_animation_playback_speed
        val playbackTypeId: Int = R.id.blended_animation_playback_type
        val trackId: Int = R.id.blended_animation_track
        val blendDurationMsId: Int = R.id.blended_animation_blend_duration_ms
        // Typed attribute-data objects, one for each key above.
        val playbackStateData = EnumAttributeData(playbackStateId)

        val playbackSpeedData = FloatAttributeData(playbackSpeedId)

        val playbackTypeData = EnumAttributeData(playbackTypeId)

        val trackData = IntAttributeData(trackId)

        val blendDurationMsData = IntAttributeData(blendDurationMsId)
    }

    /**
     * Every instance reports the companion's single class id.
     */
    override fun typeID(): Int = id

    override fun companion(): ComponentCompanion = Companion

    /**
     * Returns the same companion as companion(), so it is never null here.
     */
    override fun companionUnsafe(): ComponentCompanion? = Companion
}
