/*
 * Runs a frame loop that calls the host's scene tick and commit, and paces that loop with a
 * FramePhasePll. start() samples phase-sync support, resets the PLL and posts the first frame.
 * Each onFrame asks the PLL through beginFrame whether to tick, then runs onSceneTick followed by
 * commit. In LOCKED mode it passes the commit timing to endFrame, whose delay decides when the
 * next frame is posted. The next frame goes through a main-looper Handler while the PLL is LOCKED
 * and through the host's Choreographer post otherwise, and the shared running and scheduled flags
 * keep at most one frame post pending.
 */
package com.meta.spatial.runtime

import android.os.Handler
import android.os.Looper
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.TraceUtils
import com.meta.spatial.runtime.FramePhasePll.LockedScheduleMode
import com.meta.spatial.runtime.FramePhasePll.Mode

/**
 * Owns FramePhasePll schedule/state and the Choreographer-or-Handler frame
 * loop that drives it.
 */
class FramePhaseController(private val callbacks: Callbacks) {
  /**
   * The host gates the loop, does the tick and commit work, supplies timing inputs, and posts or
   * cancels Choreographer frames that must end up calling onFrame.
   */
  interface Callbacks {
    fun shouldContinueFrameLoop(): Boolean

    fun shouldRearmFrameLoop(): Boolean

    fun onSceneTick()

    fun commit()

    val frameTiming: FrameTiming

    val confirmedFrameRate: Float

    fun postChoreographerFrame()

    fun removeChoreographerFrame()

    fun isPhaseSyncSupported(): Boolean
  }

  /**
   * The default schedule mode is read once, when the controller is built, so later changes to the
   * companion default only affect controllers created afterwards.
   */
  private val pll: FramePhasePll = FramePhasePll(lockedScheduleMode = lockedScheduleModeByDefault)
  private val handler: Handler = Handler.createAsync(Looper.getMainLooper())
  /**
   * Handler-driven frames pass the current System.nanoTime() as the frame time.
   */
  private val handlerRunnable = Runnable { onFrame(System.nanoTime()) }

  private var running: Boolean = false
  /**
   * This is true while one frame post is pending, and scheduleNext refuses to post another until
   * onFrame clears it.
   */
  private var scheduled: Boolean = false
  /**
   * The app's request is kept apart from pll.enabled so the PLL flag can be worked out again
   * whenever support is sampled in start.
   */
  private var appEnabled: Boolean = enabledByDefault
  private var phaseSyncSupported: Boolean = false

  var targetLeadUs: Long
    get() = pll.targetLeadUs
    set(value) {
      pll.targetLeadUs = value
    }

  var damping: Float
    get() = pll.damping
    set(value) {
      pll.damping = value
    }

  var maxSlewUs: Long
    get() = pll.maxSlewUs
    set(value) {
      pll.maxSlewUs = value
    }

  var lockedScheduleMode: LockedScheduleMode
    get() = pll.lockedScheduleMode
    set(value) {
      pll.lockedScheduleMode = value
    }

  var enabled: Boolean
    get() = appEnabled
    set(value) {
      appEnabled = value
      // The PLL turns on only if the app wants it and the device supports it; phaseSyncSupported
      // stays false until the first start.
      pll.enabled = value && phaseSyncSupported
    }

  fun start() {
    // A second start while running does nothing, so support is not sampled again and the PLL is
    // not reset.
    if (running) return
    running = true
    // Phase-sync support is sampled once per start.
    phaseSyncSupported = callbacks.isPhaseSyncSupported()
    pll.reset()
    pll.enabled = appEnabled && phaseSyncSupported
    // The first frame is posted without delay, on the path chosen by the PLL's mode after the
    // reset.
    scheduleNext(0)
  }

  fun stop() {
    running = false
    scheduled = false
    // Both kinds of post are cancelled, because the mode may have changed since the pending frame
    // was scheduled.
    handler.removeCallbacks(handlerRunnable)
    callbacks.removeChoreographerFrame()
  }

  private fun scheduleNext(delayMs: Long) {
    if (scheduled) return
    scheduled = true
    // The delay applies only to the Handler path; Choreographer frames follow the display's vsync.
    if (pll.mode == Mode.LOCKED) {
      if (delayMs <= 0) {
        handler.post(handlerRunnable)
      } else {
        handler.postDelayed(handlerRunnable, delayMs)
      }
    } else {
      callbacks.postChoreographerFrame()
    }
  }

  /** Reported frame time arrives as CLOCK_MONOTONIC nanoseconds. */
  fun onFrame(frameTimeNanos: Long) {
    // The flag is cleared first, so a frame that returns early does not block later scheduling.
    scheduled = false
    if (!running) return
    // When the host declines, the loop ends without rearming, and only a fresh start resumes it.
    if (!callbacks.shouldContinueFrameLoop()) {
      running = false
      return
    }

    val timing = callbacks.frameTiming
    val frameRate = callbacks.confirmedFrameRate
    val beginFrame = pll.beginFrame(frameTimeNanos, frameRate, timing, System.nanoTime())
    if (beginFrame.modeChanged) {
      TraceUtils.setCounter(COUNTER_MODE, if (beginFrame.mode == Mode.LOCKED) 1L else 0L)
    }
    // The delay stays 0 unless the frame ticked in LOCKED mode.
    var delayMs = 0L
    if (beginFrame.shouldTick) {
      val tickStartNs = System.nanoTime()
      callbacks.onSceneTick()
      val commitStartNs = System.nanoTime()
      callbacks.commit()
      val commitEndNs = System.nanoTime()
      // This span covers both onSceneTick and commit, whereas the second endFrame argument covers
      // commit alone.
      val tickToCommitDurationNs = commitEndNs - tickStartNs
      if (beginFrame.mode == Mode.LOCKED) {
        val schedule =
            pll.endFrame(
                commitEndNs,
                commitEndNs - commitStartNs,
                frameRate,
                timing,
                System.nanoTime(),
                tickToCommitDurationNs,
            )
        delayMs = delayNsToHandlerDelayMs(schedule.delayNs)
        // Read the mode once for all counters below.
        val activeLockedScheduleMode = lockedScheduleMode
        TraceUtils.setCounter(COUNTER_LOCKED_SCHEDULE_MODE, activeLockedScheduleMode.ordinal.toLong())
        TraceUtils.setCounter(COUNTER_REALIZED_LEAD_US, schedule.realizedLeadNs / 1_000)
        when (activeLockedScheduleMode) {
          LockedScheduleMode.PRE_SYNC -> {
            TraceUtils.setCounter(COUNTER_TARGET_LEAD_US, targetLeadUs)
            TraceUtils.setCounter(COUNTER_CORRECTION_US, schedule.correctionNs / 1_000)
          }

          LockedScheduleMode.WAITFRAME_MIDPOINT -> {
            // Offset of the planned commit from the target grid point; positive means after it.
            val targetCommitOffsetNs =
                if (schedule.targetGridNs > 0) {
                  schedule.targetTickNs -
                      schedule.targetGridNs +
                      schedule.estimatedTickToCommitNs
                } else {
                  0L
                }
            TraceUtils.setCounter(
                COUNTER_ESTIMATED_TICK_TO_COMMIT_US,
                schedule.estimatedTickToCommitNs / 1_000,
            )
            TraceUtils.setCounter(COUNTER_TARGET_COMMIT_OFFSET_US, targetCommitOffsetNs / 1_000)
          }
        }
        TraceUtils.setCounter(COUNTER_COMMIT_US, schedule.smoothedCommitNs / 1_000)
        TraceUtils.setCounter(COUNTER_SKIPPED_FRAMES, schedule.skippedFrames.toLong())
        TraceUtils.setCounter(COUNTER_MISSED_DEADLINE, if (schedule.missedDeadline) 1L else 0L)
      }
    }

    // The host can end the loop here even though the frame ran.
    if (callbacks.shouldRearmFrameLoop()) {
      scheduleNext(delayMs)
    } else {
      running = false
    }
  }

  /**
   * Rounds up to whole milliseconds so the Handler never fires early: 1 ns gives 1 ms, 1000000 ns
   * gives 1 ms, and 1000001 ns gives 2 ms.
   */
  @Suppress("MagicNumber")
  private fun delayNsToHandlerDelayMs(delayNs: Long): Long =
      if (delayNs <= 0) 0L else 1L + (delayNs - 1) / NanosPerMilli

  companion object {
    private const val COUNTER_MODE = "FramePhase.locked"
    private const val COUNTER_LOCKED_SCHEDULE_MODE: String = "FramePhase.lockedScheduleMode"
    private const val COUNTER_REALIZED_LEAD_US: String = "FramePhase.realizedLeadUs"
    private const val COUNTER_TARGET_LEAD_US: String = "FramePhase.targetLeadUs"
    private const val COUNTER_CORRECTION_US: String = "FramePhase.correctionUs"
    private const val COUNTER_ESTIMATED_TICK_TO_COMMIT_US: String =
        "FramePhase.estimatedTickToCommitUs"
    private const val COUNTER_TARGET_COMMIT_OFFSET_US: String = "FramePhase.targetCommitOffsetUs"
    private const val COUNTER_COMMIT_US = "FramePhase.commitUs"
    private const val COUNTER_SKIPPED_FRAMES = "FramePhase.skippedFrames"
    private const val COUNTER_MISSED_DEADLINE = "FramePhase.missedDeadline"

    /**
     * These defaults are read when each controller is built.
     */
    @JvmField var enabledByDefault: Boolean = true
    @JvmField var lockedScheduleModeByDefault: LockedScheduleMode = LockedScheduleMode.WAITFRAME_MIDPOINT

    @Suppress("MagicNumber")
    private const val NanosPerMilli = 1_000_000L
  }
}
