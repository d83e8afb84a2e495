/*
 * Animated is an entity component that holds animation playback settings: start time, paused time,
 * playback state and type, track and animation name. Each property is delegated to a typed
 * attribute stored under an `R.id` key. The companion object describes that storage to the runtime
 * through parallel lists of keys and primitive types, plus maps from names and keys back to types
 * and enum classes. All of these lists must name the same six keys, so adding an attribute means
 * changing each of them together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.LongAttribute
import com.meta.spatial.core.LongAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

/**
 * The constructor defaults become the delegates' initial values, so `Animated()` starts with
 * startTime -1, pausedTime 0, PLAYING, LOOP, track 0 and an empty name.
 */
class Animated(
    startTime: Long = -1,
    pausedTime: Float = 0f,
    playbackState: PlaybackState = PlaybackState.PLAYING,
    playbackType: PlaybackType = PlaybackType.LOOP,
    track: Int = 0,
    animationName: String = "",
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  var startTime: Long by LongAttribute("startTime", startTimeId, this, startTime)
  var pausedTime: Float by FloatAttribute("pausedTime", pausedTimeId, this, pausedTime)
  /**
   * The two enum properties are registered with the INT primitive in `attributeTypes_` and
   * `attrMetaData_`, and `enumClassesMap_` links their keys back to their enum classes.
   */
  var playbackState: PlaybackState by
      EnumAttribute("playbackState", playbackStateId, this, PlaybackState::class.java, playbackState)
  var playbackType: PlaybackType by
      EnumAttribute("playbackType", playbackTypeId, this, PlaybackType::class.java, playbackType)
  var track: Int by IntAttribute("track", trackId, this, track)
  var animationName: String by
      StringAttribute("animationName", animationNameId, this, animationName)

  companion object : ComponentCompanion {
    override val id: Int = R.id.animated_class

    // The entries total six, which equals the number of keys in `attributeKeys_`.
    val attributeTypeCounts_ =
        intArrayOf(
            3,
            1,
            1,
            1,
        )

    // The order must match `attributeTypes_` position by position. For example, index 1 is the
    // paused-time key, which pairs with FLOAT.
    val attributeKeys_ =
        intArrayOf(
            R.id.animated_start_time,
            R.id.animated_paused_time,
            R.id.animated_playback_state,
            R.id.animated_playback_type,
            R.id.animated_track,
            R.id.animated_animation_name,
        )

    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.LONG.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.STRING.ordinal,
        )

    // Only the two enum-backed keys appear here, so a lookup for any other key finds no enum
    // class.
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.animated_playback_state to PlaybackState::class.java)
        .plus(
            mapOf(R.id.animated_playback_type to PlaybackType::class.java),
        )

    // A name that is not listed here makes `keyStringToKeyIntMap` return null.
    val keyStringToKeyIntMap_ =
        mapOf(
            "startTime" to R.id.animated_start_time,
            "pausedTime" to R.id.animated_paused_time,
            "playbackState" to R.id.animated_playback_state,
            "playbackType" to R.id.animated_playback_type,
            "track" to R.id.animated_track,
            "animationName" to R.id.animated_animation_name,
        )

    val attrMetaData_ =
        mapOf(
            R.id.animated_start_time to Pair(RegisteredAttributeType.LONG, "startTime"),
            R.id.animated_paused_time to Pair(RegisteredAttributeType.FLOAT, "pausedTime"),
            R.id.animated_playback_state to
                Pair(RegisteredAttributeType.INT, "playbackState"),
            R.id.animated_playback_type to
                Pair(RegisteredAttributeType.INT, "playbackType"),
            R.id.animated_track to Pair(RegisteredAttributeType.INT, "track"),
            R.id.animated_animation_name to Pair(RegisteredAttributeType.STRING, "animationName"),
        )

    // This returns true, which signals that `attributeTypeCounts()` supplies real counts.
    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    // This builds an instance from all the constructor defaults.
    override val createDefaultInstance: () -> Animated = { Animated() }

    // The property delegates above read these ids from the companion object.
    val startTimeId = R.id.animated_start_time

    val pausedTimeId = R.id.animated_paused_time

    val playbackStateId = R.id.animated_playback_state

    val playbackTypeId = R.id.animated_playback_type

    val trackId = R.id.animated_track

    val animationNameId = R.id.animated_animation_name

    // Each attribute key also gets a typed data handle, and both enum keys use
    // `EnumAttributeData`.
    val startTimeData = LongAttributeData(startTimeId)

    val pausedTimeData = FloatAttributeData(pausedTimeId)

    val playbackStateData = EnumAttributeData(playbackStateId)

    val playbackTypeData = EnumAttributeData(playbackTypeId)

    val trackData = IntAttributeData(trackId)

    val animationNameData = StringAttributeData(animationNameId)
  }

  /**
   * This is the same id as `R.id.animated_class` from the companion object.
   */
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Animated

  /**
   * This always returns the non-null companion object, just as `companion()` does.
   */
  override fun companionUnsafe(): ComponentCompanion? = Animated
}
