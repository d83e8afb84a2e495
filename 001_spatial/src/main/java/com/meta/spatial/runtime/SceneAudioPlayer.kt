package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Vector3

/**
 * Wrapper class for managing a single playing instance of a scene sound asset (SceneAudioAsset).
 *
 * Create an instance of this object to play an instance of a sound asset (SceneAudioAsset).
 *
 * Each Player uses its own named audio channel on the specified scene.
 *
 * @param scene        a reference to the scene. All subsequent sound instances will be associated
 *   with the same scene
 * @param soundAsset   A sound asset of type SceneAudioAsset.
 */
@DoNotStripNative
@HoldsNativeHandle
class SceneAudioPlayer(scene: Scene, soundAsset: SceneAudioAsset) {
  /**
   * Holds the scene's handle, which every native call receives as appInst.
   */
  private var handle: Long = scene.handle
  private var soundAsset: SceneAudioAsset
  /**
   * Each player takes a fresh channel name at construction, so separate players use separate
   * channels.
   */
  private var soundChannel: String = nextPlayerName

  /**
   * Play the sound asset, specifying the position, volume and whether it should loop.
   *
   * @param position   World-space position for the sound emitter.
   * @param volume     Linear volume, where 1.0 is unattenuated.
   * @param looping    Whether the sound will loop.
   */
  fun play(position: Vector3, volume: Float = 1f, looping: Boolean = false) {
    // The asset's handle is read on each call. After soundAsset.destroy() it is 0.
    nativePlaySpatialSceneAudio(
        handle,
        soundChannel,
        soundAsset.handle,
        volume,
        position.x,
        position.y,
        position.z,
        looping,
    )
  }

  /**
   * Set the tracks volume, where 1.0 is unattenuated.
   *
   * @param volume Linear volume, where 1 is unattenuated
   */
  fun setVolume(volume: Float): Unit = nativeSetVolume(handle, soundChannel, volume)

  /**
   * Set the track's pitch.
   *
   * @param pitch The pitch to apply
   */
  fun setPitch(pitch: Float): Unit = nativeSetPitch(handle, soundChannel, pitch)

  /**
   * Set the source's position.
   *
   * @param position The new position of the sound source.
   */
  fun setPosition(position: Vector3) =
      nativeUpdateSpatialSound(handle, soundChannel, position.x, position.y, position.z)

  /** Stop playing the sound instance. */
  fun stop(): Unit = nativeStopSound(handle, soundChannel)

  // Native implementations of the public API methods.
  private external fun nativePlaySpatialSceneAudio(
      appInst: Long,
      channel: String,
      soundfile: Long,
      volume: Float,
      x: Float,
      y: Float,
      z: Float,
      looping: Boolean,
  )

  private external fun nativeSetVolume(appInst: Long, channel: String, volume: Float)

  private external fun nativeSetPitch(appInst: Long, channel: String, pitch: Float)

  private external fun nativeStopSound(appInst: Long, channel: String)

  private external fun nativeUpdateSpatialSound(
      appInst: Long,
      channel: String,
      x: Float,
      y: Float,
      z: Float,
  )

  @DoNotStripNative
  companion object {

    // Counts names handed out, not live players. It never decreases.
    var playerCount: Int = 0
      private set

    val nextPlayerName: String
      get() {
        // Each read increments the count, so names run player1, player2 and so on. Read it only
        // once per player.
        playerCount++
        return "player$playerCount"
      }
  }

  init {
    // This reference keeps the asset reachable, so its finalizer cannot free the native sound
    // while this player exists.
    this.soundAsset = soundAsset
  }
}
