package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.SpatialInterface

@DoNotStripNative
@HoldsNativeHandle
class SceneAudioAsset
private constructor(
    val spatialInterface_: SpatialInterface,
    filepath: String,
) {

  /*
   * Private native methods.
   */
  private external fun nativeCreateFromLocalFile(appInstanceHandle: Long, filepath: String): Long
  private external fun nativeCanBeSpatialized(appInstanceHandle: Long, handle: Long): Boolean
  private external fun nativeDuration(appInstanceHandle: Long, handle: Long): Float
  private external fun nativeDestroy(handle: Long)

  /*
   * Data members
   */
  var handle: Long = nativeCreateFromLocalFile(spatialInterface_.appPtr_, filepath)
    private set

  // Both values are read from the native asset once, at construction. They keep their values after
  // destroy() zeroes the handle.
  val canBeSpatialized = nativeCanBeSpatialized(spatialInterface_.appPtr_, handle)

  val duration = nativeDuration(spatialInterface_.appPtr_, handle)

  /*
   * Public API methods.
   */
  fun destroy() {
    if (handle != 0L) {
      nativeDestroy(handle)
    }
    // Zeroing the handle means a second destroy(), including the one scheduled from finalize,
    // never frees the native asset twice.
    handle = 0
  }

  protected fun finalize() {
    // Destruction is handed to the main thread instead of running on the finalizer thread.
    MainThreadCleanup.scheduleCleanup(this) { (it as SceneAudioAsset).destroy() }
  }

  companion object {
    var spatialInterface: SpatialInterface? = null

    /**
     * Loads an audio file and returns a SceneAudioAsset object representing the sound
     *
     * @param filename The relative or absolute path to the audio file.
     */
    fun loadLocalFile(filename: String): SceneAudioAsset {
      // spatialInterface must be assigned before loading, or this throws NullPointerException.
      return SceneAudioAsset(spatialInterface!!, filename)
    }

    private const val TAG = "SceneAudioAsset"
  }
}
