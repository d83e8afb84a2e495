/*
 * Carries frame timing in nanoseconds. Both checks treat zero or negative values as missing, so
 * the defaulted wait-frame fields count as absent until both are positive.
 */
package com.meta.spatial.core

public data class FrameTiming(
    val predictedDisplayTimeNs: Long,
    val predictedDisplayPeriodNs: Long,
    val waitFrameReturnTimeNs: Long = 0L,
    val waitFrameReturnPeriodNs: Long = 0L,
) {
  public val isValid: Boolean
    get() = predictedDisplayTimeNs > 0 && predictedDisplayPeriodNs > 0

  public val hasWaitFrameReturnTiming: Boolean
    get() = waitFrameReturnTimeNs > 0 && waitFrameReturnPeriodNs > 0
}
