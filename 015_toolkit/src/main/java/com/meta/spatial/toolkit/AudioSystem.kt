/*
 * Starts a sound for each entity whose Audio component changed, but only if it also has a
 * Transform. It remembers, per entity id, the last audio value started, so a change that keeps the
 * same value does not restart the sound. delete clears that record.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.SceneAudioAsset

class AudioSystem : SystemBase() {
  /**
   * Maps an entity id string to the audio value last started for it.
   */
  private val audioInfo_: HashMap<String, String> = HashMap<String, String>()

  private fun makeRelativeToBase(baseHref: Uri, value: Uri): Uri {
    if (value.getScheme() != null) return value
    return Uri.withAppendedPath(baseHref, value.toString()).normalizeScheme()
  }

  override fun execute() {
    Query.where { changed(Audio.id) }
        .eval()
        .forEach { entity ->
          val transform = entity.tryGetComponent<Transform>()
          // Entities without a Transform are skipped and not recorded, so they play on a later
          // change once one exists.
          if (transform != null) {
            val audioData = entity.getComponent<Audio>()
            val audioURL = audioData.audio
            var entString = entity.id.toString()
            Log.i("Audio", "Playing sound ${audioData.audio}")
            // Only start playback when this entity's sound differs from the last one played.
            if (audioInfo_.containsKey(entString) && (audioInfo_.get(entString) == audioURL)) {} else {
              // The value is recorded before playback, so a null scene leaves it marked as played.
              audioInfo_[entString] = audioURL
              val asset = SceneAudioAsset.loadLocalFile(audioURL)
              getScene()?.playSound(asset, entity, audioData.volume)
            }
          }
        }
  }

  override fun delete(entity: Entity) {
    val entString = entity.id.toString()
    if (audioInfo_.containsKey(entString)) {
      audioInfo_.remove(entString)
    }
  }
}
