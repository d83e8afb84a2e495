package com.meta.spatial.runtime

import com.meta.spatial.core.FrameTiming
import java.util.Arrays

/**
 * Tunable phase-locked loop that aligns the recorder tick with the OS predicted
 * display time.
 *
 * The class owns an internal loop-mode state machine:
 *
 *   FALLBACK -> LOCKED -> FALLBACK
 *
 * By default the LOCKED scheduler places ticks at the midpoint between WaitFrame
 * return periods. The immediate-commit PLL is available behind
 * [LockedScheduleMode.PRE_SYNC].
 */
class FramePhasePll(
    /** Desired temporal lead of LSR commit ahead of OS predicted display time, in microseconds. */
    var targetLeadUs: Long = DEFAULT_TARGET_LEAD_US,

    /** Proportional gain applied to the per-frame phase error. */
    var damping: Float = DEFAULT_DAMPING,

    /** Maximum + / - slew (in microseconds) the interval may adjust per frame. */
    var maxSlewUs: Long = DEFAULT_MAX_SLEW_US,

    /** Scheduler used while LSR/WaitFrame timing is valid. */
    var lockedScheduleMode: LockedScheduleMode = DEFAULT_LOCKED_SCHEDULE_MODE,

    /** When false the PLL stays in [Mode.FALLBACK]. */
    var enabled: Boolean = true,
) {
  enum class Mode { FALLBACK, LOCKED }

  enum class LockedScheduleMode {
    /** Commit immediately after pre-sync and PLL toward the OS predicted display time. */
    PRE_SYNC,

    /** Commit immediately after pre-sync, then schedule the next recorder submit halfway between WaitFrames. */
    WAITFRAME_MIDPOINT,
  }

  data class BeginResult(
      /** Whether the PLL wants to run a full pipeline tick this vsync. */
      val shouldTick: Boolean,
      /** Mode of the PLL after this [beginFrame] call has updated state. */
      val mode: Mode,
      /** True if a mode transition occurred in this call. */
      val modeChanged: Boolean,
  )

  data class ScheduleResult(
      /** Suggested delay before the next tick in nanoseconds. Zero means "continue
       *  immediately" (caught up). */
      val delayNs: Long,
      /** Measured LSR commit phase versus the OS predicted display time, in ns. */
      val realizedLeadNs: Long,
      /** Correction applied in the last PRE_SYNC schedule step, in ns. Zero in
       * WAITFRAME_MIDPOINT mode. */
      val correctionNs: Long,
      /** Exponential moving average of measured commit duration, in ns. */
      val smoothedCommitNs: Long,
      /** Number of grid-aligned submit ticks skipped by catch-up before rescheduling. */
      val skippedFrames: Int,
      /** True when a PRE_SYNC commit landed after the OS predicted display time. */
      val missedDeadline: Boolean,
      /** Forward distance from the commit to the next predicted display grid, in ns. Zero when not available. */
      val nextGridLeadNs: Long = 0L,
      /** Absolute recorder submit target selected for this schedule step, in ns. */
      val targetTickNs: Long = 0L,
      /** WaitFrame grid selected for this submit, in ns. */
      val targetGridNs: Long = 0L,
      /** Current estimate of recorder-thread tick-to-LSR-commit duration, in ns. */
      val estimatedTickToCommitNs: Long = 0L,
  )

  var mode: Mode = Mode.FALLBACK
    private set
  private var lastFrameTimeNanos: Long = 0
  private var errorMs: Float = 0f
  private var validStreak: Int = 0
  private var invalidStreak: Int = 0

  private var nextTickTargetNs: Long = 0
  private var smoothedCommitNs: Long = 0
  private val tickToCommitDurationWindowNs = LongArray(TICK_TO_COMMIT_DURATION_WINDOW_FRAMES)
  private val tickToCommitDurationSortBufferNs = LongArray(TICK_TO_COMMIT_DURATION_WINDOW_FRAMES)
  private var tickToCommitDurationWindowIndex: Int = 0
  private var tickToCommitDurationSampleCount: Int = 0
  private var estimatedTickToCommitNs: Long = DEFAULT_MINIMUM_TICK_DURATION_US * 1_000L

  private var lastSeenPredictedNs: Long = -1L
  private var staleStreak: Int = 0
  private var timingUsable: Boolean = false

  /** Restart the loop from a clean state. */
  fun reset() {
    lastFrameTimeNanos = 0
    errorMs = 0f
    validStreak = 0
    invalidStreak = 0
    nextTickTargetNs = 0
    smoothedCommitNs = 0
    tickToCommitDurationWindowIndex = 0
    // The window arrays are not cleared. With the count and index at zero, only freshly written
    // slots are ever read.
    tickToCommitDurationSampleCount = 0
    estimatedTickToCommitNs = DEFAULT_MINIMUM_TICK_DURATION_US * 1_000L
    lastSeenPredictedNs = -1L
    staleStreak = 0
    timingUsable = false
    mode = Mode.FALLBACK
  }

  /**
   * Decides whether the loop should run this vsync. Validates the timing payload,
   * updates the FALLBACK <-> LOCKED state machine, and advances the `errorMs`
   * accumulator that paces ticks while in FALLBACK.
   */
  fun beginFrame(
      frameTimeNanos: Long,
      frameRate: Float,
      timing: FrameTiming,
      nowNs: Long,
  ): BeginResult {
    val rate = effectiveRate(frameRate)
    val updateDeltaMs = 1000f / rate
    val prevMode = mode

    timingUsable = evaluateTiming(timing)
    updateMode(timingUsable, nowNs)

    val modeChanged = (mode != prevMode)

    val shouldTick: Boolean
    if (mode == Mode.LOCKED) {
      shouldTick = true
    } else {
      // Zero marks the first fallback frame. Seeding errorMs with a full period makes that frame
      // tick at once.
      if (lastFrameTimeNanos != 0L) {
        errorMs += (frameTimeNanos - lastFrameTimeNanos) / 1e6f
      } else {
        errorMs = updateDeltaMs
      }
      lastFrameTimeNanos = frameTimeNanos
      // The 1% tolerance absorbs vsync jitter. Example: 30 Hz pacing on 60 Hz vsyncs accumulates
      // about 33.34 ms against a 33.33 ms period. Without it, a 33.32 ms sum would wait a whole
      // extra vsync.
      shouldTick = errorMs >= 0.99f * updateDeltaMs
      if (shouldTick) {
        // Keeps the overshoot so cadence does not drift.
        errorMs %= updateDeltaMs
      }
    }

    return BeginResult(shouldTick, mode, modeChanged)
  }

  private fun evaluateTiming(timing: FrameTiming): Boolean {
    if (!timing.isValid) {
      // Invalid timing clears stale tracking so a later valid value starts fresh.
      staleStreak = 0
      lastSeenPredictedNs = -1L
      return false
    }
    // Counts repeats of one predicted time. The 8th repeat, the 9th frame with the same value,
    // makes the timing unusable until a new value arrives.
    if (timing.predictedDisplayTimeNs == lastSeenPredictedNs) {
      staleStreak++
    } else {
      staleStreak = 0
      lastSeenPredictedNs = timing.predictedDisplayTimeNs
    }
    return staleStreak < STALE_FRAMES
  }

  private fun updateMode(usable: Boolean, nowNs: Long) {
    // When disabled, the loop is forced out of LOCKED at once, with no invalid-frame hysteresis.
    if (!enabled) {
      if (mode == Mode.LOCKED) {
        mode = Mode.FALLBACK
        lastFrameTimeNanos = 0
        errorMs = 0f
      }
      validStreak = 0
      return
    }

    if (usable) {
      invalidStreak = 0
      validStreak++
      if (mode == Mode.FALLBACK && validStreak >= LOCK_ON_VALID_FRAMES) {
        mode = Mode.LOCKED
        // Restarts the schedule from now so the locked path does not inherit a fallback-era
        // target.
        nextTickTargetNs = nowNs
      }
    } else {
      validStreak = 0
      invalidStreak++
      if (mode == Mode.LOCKED && invalidStreak >= UNLOCK_ON_INVALID_FRAMES) {
        mode = Mode.FALLBACK
        // Clearing lastFrameTimeNanos makes the first fallback frame tick immediately instead of
        // measuring a gap across the locked period.
        lastFrameTimeNanos = 0
        errorMs = 0f
      }
    }
  }

  /**
   * Compute the next-tick delay. In LOCKED mode this PLL-corrects the grid; in
   * FALLBACK mode it just advances by the configured frame period.
   *
   * @param commitEndNs The timestamp at the end of the LSR commit.
   * @param commitDurationNs Measured span of the just-completed LSR commit. Used to
   *   maintain the smoothed cost estimate.
   * @param frameRate Display rate in Hz, used as fallback pacing period.
   * @param timing Frame timing captured at the start of this PLL cycle.
   * @param nowNs Current time in ns so the schedule can be expressed as an
   *   absolute deadline rather than a relative sleep.
   * @param tickToCommitDurationNs Recorder-thread span from recorder tickStart to LSR commit
   *   end. This is the latency WAITFRAME_MIDPOINT must reserve before the OS
   *   WaitFrame-return grid.
   */
  fun endFrame(
      commitEndNs: Long,
      commitDurationNs: Long,
      frameRate: Float,
      timing: FrameTiming,
      nowNs: Long,
      tickToCommitDurationNs: Long = commitDurationNs,
  ): ScheduleResult {
    val rate = effectiveRate(frameRate)
    val idealIntervalNs = (1e9f / rate).toLong().coerceAtLeast(1L)

    // Zero marks "no target yet"; scheduling then starts from the current time.
    if (nextTickTargetNs == 0L) {
      nextTickTargetNs = nowNs
    }

    // timingUsable comes from the latest beginFrame, so beginFrame must run first. This branch
    // depends on timingUsable and enabled, not on mode, so usable timing takes the locked path even
    // before the 5-frame lock.
    if (!timingUsable || !enabled) {
      // Not locked to a predicted display time: just advance by one nominal period
      // and let the target clock track real time.
      nextTickTargetNs += idealIntervalNs
      val skipped = catchUp(idealIntervalNs, nowNs)
      return ScheduleResult(
          delayNs = (nextTickTargetNs - nowNs).coerceAtLeast(0L),
          realizedLeadNs = 0L,
          correctionNs = 0L,
          smoothedCommitNs = smoothedCommitNs,
          skippedFrames = skipped,
          missedDeadline = false,
          targetTickNs = nextTickTargetNs,
          estimatedTickToCommitNs = estimatedTickToCommitNs,
      )
    }

    // Phase: time of LSR commit in the timebase of the OS predicted display time.
    // 0 means we committed exactly at predicted display time; positive means we
    // committed early (good); negative means we slipped past (bad).
    val phaseNs = distanceForwardToGrid(timing.predictedDisplayTimeNs, commitEndNs, idealIntervalNs)
    // Folds phases past half a period into a negative lead. At 90 Hz the interval is 11_111_111
    // ns, so a phase of 10_000_000 becomes -1_111_111: the commit landed about 1.1 ms after the
    // predicted display time.
    val realizedLeadNs =
        if (phaseNs > idealIntervalNs / 2) phaseNs - idealIntervalNs else phaseNs

    // The first sample seeds the average. After that, 10% weight goes to the new value: 1_000_000
    // then 2_000_000 gives 1_100_000. A zero duration leaves it unseeded.
    smoothedCommitNs =
        if (smoothedCommitNs == 0L) commitDurationNs
        else (smoothedCommitNs * (1f - COMMIT_SMOOTHING) + commitDurationNs * COMMIT_SMOOTHING).toLong()
    recordTickToCommitDuration(tickToCommitDurationNs)

    if (lockedScheduleMode == LockedScheduleMode.WAITFRAME_MIDPOINT) {
      return schedulePostSyncMidpoint(
          idealIntervalNs,
          timing,
          nowNs,
          realizedLeadNs,
          phaseNs,
      )
    }

    // PLL effective gain is clamped -- with damping < 1 we converge geometrically
    // but never overshoot.
    val effectiveDamping = damping.coerceIn(0f, 1f)
    val targetLeadNs = (targetLeadUs * 1_000L).coerceIn(0L, idealIntervalNs / 2)
    val phaseErrNs = realizedLeadNs - targetLeadNs
    val maxSlewNs = (maxSlewUs * 1_000L).coerceAtLeast(0L)

    // A positive error means the commit was earlier than the target. Lengthening the interval then
    // pushes the next commit later. Example: lead 2_000_000 with target 900_000 gives an error of
    // 1_100_000; damping 0.25 gives a correction of 275_000, within the 2 ms slew.
    val correctionNs =
        (effectiveDamping * phaseErrNs).toLong().coerceIn(-maxSlewNs, maxSlewNs)

    // Example at 90 Hz: the interval stays within 5_555_555 to 16_666_666 ns.
    val minIntervalNs = (idealIntervalNs * MIN_INTERVAL_FRACTION).toLong()
    val maxIntervalNs = (idealIntervalNs * MAX_INTERVAL_FRACTION).toLong()
    val adjustedInterval = (idealIntervalNs + correctionNs).coerceIn(minIntervalNs, maxIntervalNs)

    nextTickTargetNs += adjustedInterval
    val skipped = catchUp(idealIntervalNs, nowNs)
    val delayNs = (nextTickTargetNs - nowNs).coerceAtLeast(0L)

    return ScheduleResult(
        delayNs = delayNs,
        realizedLeadNs = realizedLeadNs,
        correctionNs = correctionNs,
        smoothedCommitNs = smoothedCommitNs,
        skippedFrames = skipped,
        missedDeadline = realizedLeadNs < 0L,
        nextGridLeadNs = phaseNs,
        targetTickNs = nextTickTargetNs,
        estimatedTickToCommitNs = estimatedTickToCommitNs,
    )
  }

  private fun schedulePostSyncMidpoint(
      idealIntervalNs: Long,
      timing: FrameTiming,
      nowNs: Long,
      realizedLeadNs: Long,
      nextGridLeadNs: Long,
  ): ScheduleResult {
    val schedulingPeriodNs =
        if (timing.hasWaitFrameReturnTiming) timing.waitFrameReturnPeriodNs
        else idealIntervalNs
    val anchorPhaseNs =
        if (timing.hasWaitFrameReturnTiming) timing.waitFrameReturnTimeNs
        else timing.predictedDisplayTimeNs

    val targetCommitOffsetNs = schedulingPeriodNs / 2L
    // The tick is placed so the commit is expected to land at mid-period. Example: period
    // 11_111_111 gives a half of 5_555_555; with a 2_000_000 estimate the tick sits 3_555_555
    // after the chosen grid. The clamp keeps the tick between the grid and the midpoint.
    val targetTickOffsetNs =
        (targetCommitOffsetNs - estimatedTickToCommitNs.coerceIn(0L, targetCommitOffsetNs))
    val previousTargetNs = nextTickTargetNs
    var chosenGridNs =
        nextGridAfter(
            timeNs = nowNs - targetTickOffsetNs,
            gridPhaseNs = anchorPhaseNs,
            gridNs = schedulingPeriodNs,
        )
    // Requires the grid itself to be in the future, not just the tick derived from it, so the
    // target is always more than targetTickOffsetNs after nowNs.
    while (chosenGridNs <= nowNs) {
      chosenGridNs += schedulingPeriodNs
    }

    nextTickTargetNs = chosenGridNs + targetTickOffsetNs
    val skippedFrames =
        skippedFramesBetween(previousTargetNs, nextTickTargetNs, schedulingPeriodNs)

    return ScheduleResult(
        delayNs = (nextTickTargetNs - nowNs).coerceAtLeast(0L),
        realizedLeadNs = realizedLeadNs,
        correctionNs = 0L,
        smoothedCommitNs = smoothedCommitNs,
        skippedFrames = skippedFrames,
        missedDeadline = false,
        nextGridLeadNs = nextGridLeadNs,
        targetTickNs = nextTickTargetNs,
        targetGridNs = chosenGridNs,
        estimatedTickToCommitNs = estimatedTickToCommitNs,
    )
  }

  private fun recordTickToCommitDuration(tickToCommitDurationNs: Long) {
    // Non-positive durations are dropped and do not count toward the sample minimum.
    if (tickToCommitDurationNs <= 0L) return

    tickToCommitDurationWindowNs[tickToCommitDurationWindowIndex] = tickToCommitDurationNs
    tickToCommitDurationWindowIndex =
        (tickToCommitDurationWindowIndex + 1) % TICK_TO_COMMIT_DURATION_WINDOW_FRAMES
    tickToCommitDurationSampleCount =
        (tickToCommitDurationSampleCount + 1).coerceAtMost(TICK_TO_COMMIT_DURATION_WINDOW_FRAMES)

    // Below 10 samples the 2 ms default stays in force, so a few lucky fast ticks cannot shrink
    // the reserved lead.
    if (tickToCommitDurationSampleCount < MIN_TICK_TO_COMMIT_DURATION_SAMPLES) {
      estimatedTickToCommitNs = DEFAULT_MINIMUM_TICK_DURATION_US * 1_000L
      return
    }

    // Until the ring wraps, the first sampleCount slots are exactly the filled ones; after that
    // all slots are used. Sorting a copy keeps the ring's write order intact.
    for (i in 0 until tickToCommitDurationSampleCount) {
      tickToCommitDurationSortBufferNs[i] = tickToCommitDurationWindowNs[i]
    }
    Arrays.sort(tickToCommitDurationSortBufferNs, 0, tickToCommitDurationSampleCount)

    // Nearest-rank index into the sorted samples. With 90 samples it is 89 * 90 / 100 = 80; with
    // 10 samples it is 8.
    val percentileIndex =
        ((tickToCommitDurationSampleCount - 1) * TICK_TO_COMMIT_DURATION_PERCENTILE / 100)
            .coerceIn(0, tickToCommitDurationSampleCount - 1)
    estimatedTickToCommitNs = tickToCommitDurationSortBufferNs[percentileIndex]
  }

  private fun skippedFramesBetween(
      previousTargetNs: Long,
      nextTargetNs: Long,
      gridNs: Long,
  ): Int =
      if (previousTargetNs <= 0L || nextTargetNs <= previousTargetNs) {
        0
      } else {
        ((nextTargetNs - previousTargetNs) / gridNs - 1L)
            .coerceAtLeast(0L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
      }

  private fun catchUp(idealIntervalNs: Long, nowNs: Long): Int {
    var skipped = 0
    // Advances by whole periods to keep grid alignment, at most 16 times. If still behind, the
    // target is re-anchored to now plus one period and alignment is dropped.
    while (nextTickTargetNs <= nowNs && skipped < MAX_CATCHUP_FRAMES) {
      nextTickTargetNs += idealIntervalNs
      skipped++
    }
    if (nextTickTargetNs <= nowNs) {
      nextTickTargetNs = nowNs + idealIntervalNs
    }
    return skipped
  }

  private fun effectiveRate(frameRate: Float): Float =
      if (frameRate > 0f) frameRate else DEFAULT_FRAME_RATE

  /**
   * Kotlin's % keeps the sign of the dividend, so a negative remainder is shifted up one period.
   * The result is always in [0, gridNs). Example: phase 100, time 350, grid 100 gives -50,
   * returned as 50.
   */
  private fun distanceForwardToGrid(gridPhaseNs: Long, timeNs: Long, gridNs: Long): Long {
    var delta = (gridPhaseNs - timeNs) % gridNs
    if (delta < 0L) delta += gridNs
    return delta
  }

  /**
   * Uses <= rather than <, so the result is strictly after timeNs. A time exactly on the grid
   * moves a full period forward instead of returning itself.
   */
  private fun nextGridAfter(timeNs: Long, gridPhaseNs: Long, gridNs: Long): Long {
    var delta = (gridPhaseNs - timeNs) % gridNs
    if (delta <= 0L) delta += gridNs
    return timeNs + delta
  }

  companion object {
    /** Default frame rate when a non-positive frame rate is given. */
    const val DEFAULT_FRAME_RATE: Float = 90f

    /** Default desired LSR commit lead, in microseconds. */
    const val DEFAULT_TARGET_LEAD_US: Long = 900L

    /** Default proportional gain. */
    const val DEFAULT_DAMPING: Float = 0.25f

    /** Default per-frame maximum slew, in microseconds. */
    const val DEFAULT_MAX_SLEW_US: Long = 2_000L

    /** Default behavior while locked. */
    val DEFAULT_LOCKED_SCHEDULE_MODE: LockedScheduleMode =
        LockedScheduleMode.WAITFRAME_MIDPOINT

    /**
     * Tick-to-commit estimate used until enough samples exist, and after reset.
     */
    const val DEFAULT_MINIMUM_TICK_DURATION_US: Long = 2_000L

    /** Consecutive valid-timing frames before promoting FALLBACK -> LOCKED. */
    const val LOCK_ON_VALID_FRAMES: Int = 5

    /** Consecutive invalid-timing frames before demoting LOCKED -> FALLBACK. */
    const val UNLOCK_ON_INVALID_FRAMES: Int = 3

    /**
     * Repeated predicted display time values before concluding there was no
     * fresh WaitFrame signal and treating the timing as unusable.
     */
    const val STALE_FRAMES: Int = 8

    /** Cap on aggressive frame-drop catch-up so we never spin the recorder. */
    const val MAX_CATCHUP_FRAMES: Int = 16

    /**
     * EMA coefficient for the smoothed commit duration estimate. Lower -> slower
     * to react, less jittery.
     */
    const val COMMIT_SMOOTHING: Float = 0.10f

    /** Recent recorder-tick-to-LSR-commit samples used to refine the late-tick estimate. */
    const val TICK_TO_COMMIT_DURATION_WINDOW_FRAMES: Int = 90

    /** Minimum samples before replacing the conservative fallback estimate with a rolling p90. */
    const val MIN_TICK_TO_COMMIT_DURATION_SAMPLES: Int = 10

    /** Conservative percentile to grow the lead after bursty recorder/LSR work. */
    const val TICK_TO_COMMIT_DURATION_PERCENTILE: Int = 90

    /** Hard floor/ceiling on the per-frame interval as a fraction of the
     * ideal frame period. Prevents runaway slew when timing is briefly bogus. */
    const val MIN_INTERVAL_FRACTION: Float = 0.5f
    const val MAX_INTERVAL_FRACTION: Float = 1.5f
  }
}
