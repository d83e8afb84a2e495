// Stands in for the native spatial audio library (libMetaSpatialSDKSpatialAudio) behind
// SpatialAudioFeature and AudioSessionManagerSystem: a non-zero manager handle, and per session the
// native type it was registered with and the last position(s) or orientation it was given.
package com.meta.spatial.stubs.engine

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object SpatialAudioStore {
  var handle = 0L
  var destroyed = false
  /** sessionId -> native audio type. */
  val sessions = LinkedHashMap<Int, Int>()
  /** sessionId -> last xyz (mono), left xyz + right xyz (stereo) or wxyz (soundfield). */
  val values = HashMap<Int, FloatArray>()

  fun reset() {
    destroyed = false
    sessions.clear()
    values.clear()
  }
}

@Implements(className = "com.meta.spatial.spatialaudio.SpatialAudioFeature", isInAndroidSdk = false)
class ShadowSpatialAudioFeature {
  /** A new audio manager: no sessions yet. */
  @Implementation
  fun nativeInit(): Long {
    SpatialAudioStore.reset()
    return Handles.next().also { SpatialAudioStore.handle = it }
  }

  @Implementation
  fun nativeDestroy(handle: Long) {
    SpatialAudioStore.destroyed = true
  }
}

@Implements(
    className = "com.meta.spatial.spatialaudio.AudioSessionManagerSystem", isInAndroidSdk = false)
class ShadowAudioSessionManagerSystem {
  @Implementation
  fun nativeRegisterSoundfieldSessionId(audioManagerHandle: Long, sessionId: Int, audioType: Int) {
    SpatialAudioStore.sessions[sessionId] = audioType
  }

  @Implementation
  fun nativeRegisterObjectSessionId(audioManagerHandle: Long, sessionId: Int, audioType: Int) {
    SpatialAudioStore.sessions[sessionId] = audioType
  }

  @Implementation
  fun nativeSetSoundfieldOrientation(h: Long, sessionId: Int, w: Float, x: Float, y: Float, z: Float) {
    SpatialAudioStore.values[sessionId] = floatArrayOf(w, x, y, z)
  }

  @Implementation
  fun nativeSetStereoObjectPosition(
      h: Long,
      sessionId: Int,
      leftX: Float,
      leftY: Float,
      leftZ: Float,
      rightX: Float,
      rightY: Float,
      rightZ: Float
  ) {
    SpatialAudioStore.values[sessionId] = floatArrayOf(leftX, leftY, leftZ, rightX, rightY, rightZ)
  }

  @Implementation
  fun nativeSetMonoObjectPosition(h: Long, sessionId: Int, x: Float, y: Float, z: Float) {
    SpatialAudioStore.values[sessionId] = floatArrayOf(x, y, z)
  }

  @Implementation
  fun nativeUnregisterSessionId(h: Long, sessionId: Int) {
    SpatialAudioStore.sessions.remove(sessionId)
    SpatialAudioStore.values.remove(sessionId)
  }
}
