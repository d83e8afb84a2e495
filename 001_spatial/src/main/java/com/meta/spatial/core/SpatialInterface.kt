/*
 * Wraps a native application instance that shares one DataModel with the Kotlin side. create()
 * must run before init(), because init() and the tick wrappers read dataModel.handle, which throws
 * until the lateinit dataModel is set. init() stores the native pointer in appPtr_, and each
 * wrapper forwards appPtr_, plus the data model handle where needed, to a matching native call.
 * destroy() shuts down networking, releases the native instance once and zeroes appPtr_.
 */
package com.meta.spatial.core

import android.content.Context
import java.util.UUID

@DoNotStripNative
open class SpatialInterface {

  @SpatialSDKExperimentalAPI public var networking: NetworkingBase? = null
  /**
   * Native instance pointer: 0 before init() and after destroy(), and only this class can write
   * it.
   */
  public var appPtr_: Long = 0
    private set
  public lateinit var dataModel: DataModel
    private set

  /**
   * Lets callers check whether create() has run before touching dataModel or any wrapper that
   * reads its handle.
   */
  fun isDataModelInitialized(): Boolean = this::dataModel.isInitialized

  private external fun nativeInit(
      context: Context,
      dmPtr: Long,
      apertures: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXRExtensions: Array<String>,
  ): Long

  private external fun nativeInitVolume(
      appPtr: Long,
      hasGUID: Boolean,
      vmLeast: Long,
      vmMost: Long,
  ): Boolean

  private external fun nativeGetVolumeBoundsDimensions(appPtr: Long): Vector3

  private external fun nativeDestroy(appPtr: Long)

  private external fun nativeTick(appPtr: Long, resumed: Boolean)

  private external fun nativeGetFrameTiming(
      appPtr: Long
  ): LongArray

  private external fun nativeRunMainThreadWorkItems(appPtr: Long, dmPtr: Long)

  private external fun nativeSceneUpdateTickTime(appPtr: Long, dmPtr: Long)

  private external fun nativeTickControllers(appPtr: Long, dmPtr: Long)

  private external fun nativeTickAnimation(appPtr: Long, dmPtr: Long)

  private external fun nativeTickDataModel(appPtr: Long, dmPtr: Long)

  private external fun nativeEnableAABBDebugLines(appPtr: Long, enabled: Boolean)

  private external fun nativeTickTransformSystem(
      appPtr: Long,
      dmPtr: Long,
      applyScale: Boolean,
  )

  private external fun nativeTickPointers(appPtr: Long, dmPtr: Long)

  private external fun nativeApplyHapticFeedback(
      appInst: Long,
      hand: Int,
      amplitude: Float,
      duration: Long,
      frequency: Float,
  )

  private external fun nativeEnableInput(appPtr: Long, enabled: Boolean)

  private external fun nativeSetPerformanceLevel(
      appPtr: Long,
      domain: Int,
      level: Int,
  ): Boolean

  fun create() {
    dataModel = DataModel.create()
  }

  fun init(
      ctx: Context,
      apertures: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXRExtensions: List<String>,
  ) {
    // The extension list becomes an array for the native call, and the returned pointer is passed
    // to every later native call.
    appPtr_ =
        nativeInit(
            ctx,
            dataModel.handle,
            apertures,
            factorOfSuggestedRenderSize,
            requiredOpenXRExtensions.toTypedArray(),
        )
  }

  /**
   * Initializes an OpenXR Volume for rendering the scene.
   *
   * @param uuid an optional identifier passed to the native volume setup.
   * @return true if the volume is ready, false otherwise.
   */
  @SpatialSDKExperimentalAPI
  public fun initVolume(uuid: UUID?): Boolean {
    // A null uuid sends hasGUID false with both halves 0; otherwise the UUID is split into its low
    // and high 64-bit halves.
    return nativeInitVolume(
        appPtr_,
        uuid != null,
        uuid?.getLeastSignificantBits() ?: 0,
        uuid?.getMostSignificantBits() ?: 0,
    )
  }

  /** Returns the dimensions of the active volume's bounds as reported by the native layer. */
  @SpatialSDKExperimentalAPI
  public fun getVolumeBoundsDimensions(): Vector3 {
    return nativeGetVolumeBoundsDimensions(appPtr_)
  }

  public fun tick(resumed: Boolean) {
    nativeTick(appPtr_, resumed)
  }

  @SpatialSDKExperimentalAPI
  public fun getFrameTiming(): FrameTiming {
    val arr = nativeGetFrameTiming(appPtr_)
    // Fewer than two entries means there are no predicted times, so both fields are zero.
    if (arr.size < 2) return FrameTiming(0L, 0L)
    val predicted = arr[0]
    val nextPredicted = arr[1]
    // The period is the gap between consecutive predicted times; for example, 1000 and 1011 give
    // 11.
    val period = nextPredicted - predicted
    // Render-complete times are read only when all four entries exist; with two or three entries
    // both stay 0, which gives a period of 0.
    val renderComplete =
        if (arr.size >= 4) {
          arr[2]
        } else {
          0L
        }
    val nextRenderComplete =
        if (arr.size >= 4) {
          arr[3]
        } else {
          0L
        }
    val renderCompletePeriod = nextRenderComplete - renderComplete
    // Negative gaps clamp to 0; for example, [1000, 1011, 1020, 1005] yields a period of 11 and a
    // render-complete period of 0.
    return FrameTiming(
        predicted,
        if (period > 0L) period else 0L,
        renderComplete,
        if (renderCompletePeriod > 0L) renderCompletePeriod else 0L,
    )
  }

  public fun destroy() {
    // Networking is shut down before the native instance. The non-zero check, followed by the
    // reset to 0, keeps nativeDestroy from running twice on one pointer.
    networking?.destroy()

    if (appPtr_ != 0L) {
      nativeDestroy(appPtr_)
      appPtr_ = 0
    }
  }

  fun runMainThreadWorkItems() {
    nativeRunMainThreadWorkItems(appPtr_, this.dataModel.handle)
  }

  fun sceneUpdateTickTime() {
    nativeSceneUpdateTickTime(appPtr_, this.dataModel.handle)
  }

  fun dataModelReset() {
    this.dataModel.reset()
  }

  fun networkingTick() {
    this.networking?.tick()
  }

  fun tickControllers() {
    nativeTickControllers(appPtr_, this.dataModel.handle)
  }

  fun tickAnimation() {
    nativeTickAnimation(appPtr_, this.dataModel.handle)
  }

  fun tickDataModel() {
    nativeTickDataModel(appPtr_, this.dataModel.handle)
  }

  fun tickTransformSystem(applyScale: Boolean) {
    nativeTickTransformSystem(appPtr_, this.dataModel.handle, applyScale)
  }

  fun tickPointers() {
    nativeTickPointers(appPtr_, this.dataModel.handle)
  }

  public fun enableAABBDebugLines(enabled: Boolean) {
    nativeEnableAABBDebugLines(appPtr_, enabled)
  }

  fun applyHapticFeedback(hand: Hand, amplitude: Float, duration: Long, frequency: Float) {
    // Only the hand's side value crosses to native code; amplitude, duration and frequency pass
    // through unchanged.
    nativeApplyHapticFeedback(appPtr_, hand.side, amplitude, duration, frequency)
  }

  fun enableInput(enabled: Boolean) {
    nativeEnableInput(appPtr_, enabled)
  }

  /**
   * Sets the performance level for CPU and GPU.
   *
   * @param level The target performance level.
   * @return True only if both domains (CPU and GPU) were successfully set.
   */
  @SpatialSDKExperimentalAPI
  public fun setPerformanceLevel(level: PerformanceLevel): Boolean {
    // Both calls always run, so the second domain is still requested when the first one fails.
    val cpuSuccess = nativeSetPerformanceLevel(appPtr_, 0, level.value)
    val gpuSuccess = nativeSetPerformanceLevel(appPtr_, 1, level.value)
    return cpuSuccess && gpuSuccess
  }

  companion object {
    private const val TAG = "VrActivity[j]"
  }
}
