/*
 * Forwards frame begin, phase marks and frame end to native code, but only while nativeEnabled is
 * true; otherwise each wrapper does nothing.
 */
package com.meta.spatial.core

import dalvik.annotation.optimization.CriticalNative
import dalvik.annotation.optimization.FastNative

/** JNI bridge to native CpuProfiler. */
@DoNotStripNative
object CpuProfiler {
  /**
   * A plain field that starts false, so no native call is made until it is set.
   */
  @JvmField var nativeEnabled: Boolean = false

  @JvmStatic @CriticalNative external fun nativeBeginFrame()

  @JvmStatic @FastNative external fun nativeMarkPhase(name: String)

  @JvmStatic @CriticalNative external fun nativeMarkPhaseById(phaseId: Int)

  @JvmStatic @CriticalNative external fun nativeEndFrame()

  fun beginFrame() {
    if (nativeEnabled) nativeBeginFrame()
  }

  fun markPhase(name: String) {
    if (nativeEnabled) nativeMarkPhase(name)
  }

  fun markPhase(phaseId: Int) {
    if (nativeEnabled) nativeMarkPhaseById(phaseId)
  }

  fun endFrame() {
    if (nativeEnabled) nativeEndFrame()
  }

  /**
   * Marks the phase only before block runs; nothing is marked when it returns, and block runs
   * whether profiling is on or off.
   */
  inline fun <T> trace(sectionName: String, block: () -> T): T {
    if (nativeEnabled) nativeMarkPhase(sectionName)
    return block()
  }

  inline fun <T> trace(phaseId: Int, block: () -> T): T {
    if (nativeEnabled) nativeMarkPhaseById(phaseId)
    return block()
  }

  /**
   * Ids for markPhase(Int) and trace(Int, block).
   */
  const val PHASE_UPDATE = 0
  const val PHASE_RENDER = 1
  const val PHASE_PHYSICS = 2
  const val PHASE_AUDIO = 3
  const val PHASE_ANIMATION = 4
  const val PHASE_INPUT = 5
  const val PHASE_NETWORK = 6
  const val PHASE_SYSTEMS = 7
}
