package com.meta.spatial.spatialaudio

import android.os.Bundle
import android.util.Log
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.SendRate
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemBase

/**
 * This feature is used to enable and configure spatial audio mixing feature for a scene. You should
 * create this feature in your SpatialActivity to enable the component class and system needed in
 * the scene.
 *
 * Link against MetaSpatialSDKSpatialAudio in order to access APIs to control the audio mix using
 * this feature.
 */
@DoNotStripNative
@Suppress("unused")
public class SpatialAudioFeature : SpatialFeature {
  /**
   * This one instance gets the native handle and is returned by systemsToRegister, so both reach
   * the same system.
   */
  private var audioSessionManagerSystem = AudioSessionManagerSystem()
  /**
   * Stays 0 until onCreate stores the handle returned by nativeInit.
   */
  private var audioSessionManagerHandle: Long = 0
  private val LOG_TAG = "SpatialAudioFeature"

  private external fun nativeInit(): Long

  private external fun nativeDestroy(handle: Long)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The library must be loaded before nativeInit, because the external functions are resolved
    // from it.
    loadLibrary("MetaSpatialSDKSpatialAudio")
    audioSessionManagerHandle = nativeInit()
    audioSessionManagerSystem.setAudioManagerHandle(audioSessionManagerHandle)
    Log.d(LOG_TAG, "Retrieved audio session manager handle: $audioSessionManagerHandle")
  }

  override fun lateSystemsToRegister(): List<SystemBase> = listOf()

  override fun systemsToRegister(): List<SystemBase> {
    Log.d(LOG_TAG, "Registering systems")
    return listOf(audioSessionManagerSystem)
  }

  override fun componentsToRegister(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration(
              AudioSessionId::class,
              AudioSessionId.Companion,
              sendRate = SendRate.DEFAULT,
          ),
          ComponentRegistration(
              SoundfieldOrientation::class,
              SoundfieldOrientation.Companion,
              sendRate = SendRate.DEFAULT,
          ),
          ComponentRegistration(
              AudioSessionStereoOffsets::class,
              AudioSessionStereoOffsets.Companion,
              sendRate = SendRate.DEFAULT,
          ),
      )

  override fun onSpatialShutdown() {
    // Passes the handle as stored, which is still 0 if onCreate never ran.
    nativeDestroy(audioSessionManagerHandle)
  }

  /** Register an existing AudioMixer Session ID */
  public fun registerAudioSessionId(registerId: Int, sessionId: Int) {
    // Forwards both ids to the system unchanged.
    audioSessionManagerSystem.registerAudioSessionId(registerId, sessionId)
  }
}
