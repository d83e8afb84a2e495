/*
 * Checks the frame phase loop that decides, on each vsync, whether the scene ticks and how far the
 * commit point should move. FramePhasePll is driven directly with made-up vsync times and
 * FrameTiming values, which covers pacing by frame rate, locking and unlocking on timing quality,
 * and the pre-sync lead correction. FramePhaseController is driven through a callback object that
 * records each call, so the test sees the order of post, tick and commit that it produces.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.FrameTiming
import com.meta.spatial.runtime.FramePhasePll.LockedScheduleMode
import com.meta.spatial.runtime.FramePhasePll.Mode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FramePhaseTest {
  /**
   * Zero predicted time and zero period; frames given this count as invalid timing, which keeps
   * the loop in fallback or unlocks it.
   */
  private val noTiming = FrameTiming(0, 0)
  /**
   * One period of a 90 Hz display in nanoseconds, matching the 90f rates passed below.
   */
  private val vsyncNs = 11_111_111L

  /**
   * Each index gives a distinct predicted display time one period after the previous one, so
   * successive indices count as fresh timing; timing(0) predicts 1,000,000,000 ns.
   */
  private fun timing(i: Int) = FrameTiming(1_000_000_000L + i * vsyncNs, vsyncNs)

  @Test
  fun fallbackPacesTicksToTheFrameRate() {
    val pll = FramePhasePll()
    // 45 Hz content on 90 Hz vsyncs ticks every other vsync; the first vsync always ticks.
    val ticks = (1..6).map { pll.beginFrame(it * vsyncNs, 45f, noTiming, 0).shouldTick }
    assertEquals(listOf(true, false, true, false, true, false), ticks)
  }

  @Test
  fun locksAfterFiveValidFramesAndUnlocksAfterThreeInvalidOrStale() {
    val pll = FramePhasePll()
    // Indices 0 to 4 give five fresh timings, and the mode flips on the fifth call, so the first
    // four report FALLBACK.
    val modes = (0..4).map { pll.beginFrame(0, 90f, timing(it), 0).mode }
    assertEquals(listOf(Mode.FALLBACK, Mode.FALLBACK, Mode.FALLBACK, Mode.FALLBACK, Mode.LOCKED), modes)
    repeat(2) { assertEquals(Mode.LOCKED, pll.beginFrame(0, 90f, noTiming, 0).mode) }
    // The third invalid frame in a row is the one that unlocks, and it reports this through
    // modeChanged.
    assertEquals(true, pll.beginFrame(0, 90f, noTiming, 0).modeChanged)
    // The same predicted display time seen again and again is no fresh timing.
    repeat(5) { pll.beginFrame(0, 90f, timing(9), 0) }
    assertEquals(Mode.LOCKED, pll.mode)
    // Five calls with the same predicted time still left the loop locked, but sixteen in all leave
    // it in fallback.
    repeat(11) { pll.beginFrame(0, 90f, timing(9), 0) }
    assertEquals(Mode.FALLBACK, pll.mode)
    // Disabled, it never locks.
    pll.enabled = false
    (10..20).forEach { pll.beginFrame(0, 90f, timing(it), 0) }
    assertEquals(Mode.FALLBACK, pll.mode)
  }

  @Test
  fun preSyncCorrectsTowardTargetLeadWithinSlew() {
    val pll = FramePhasePll(lockedScheduleMode = LockedScheduleMode.PRE_SYNC)
    val t = timing(0)
    pll.beginFrame(0, 90f, t, 0)
    // Committed 2 ms before display: 1.1 ms more lead than the 0.9 ms target, a quarter corrected.
    val early = pll.endFrame(t.predictedDisplayTimeNs - 2_000_000, 1_000, 90f, t, 0)
    assertEquals(2_000_000L, early.realizedLeadNs)
    assertEquals(275_000L, early.correctionNs)
    // Committed 1 ms late: a missed deadline, the correction clamped to the slew limit.
    pll.maxSlewUs = 200
    val late = pll.endFrame(t.predictedDisplayTimeNs + 1_000_000, 1_000, 90f, t, 0)
    // A negative lead means the commit came after the predicted display time.
    assertEquals(-1_000_000L, late.realizedLeadNs)
    assertEquals(true, late.missedDeadline)
    assertEquals(-200_000L, late.correctionNs)
  }

  @Test
  fun controllerTicksEachVsyncUntilTheLoopMayNotContinue() {
    val calls = mutableListOf<String>()
    // Read by shouldContinueFrameLoop on every frame, so flipping it stops the loop from the next
    // onFrame on.
    var proceed = true
    val controller =
        FramePhaseController(
            object : FramePhaseController.Callbacks {
              override fun shouldContinueFrameLoop() = proceed

              override fun shouldRearmFrameLoop() = true

              override fun onSceneTick() {
                calls += "tick"
              }

              override fun commit() {
                calls += "commit"
              }

              override val frameTiming = noTiming
              override val confirmedFrameRate = 90f

              override fun postChoreographerFrame() {
                calls += "post"
              }

              override fun removeChoreographerFrame() {}

              // Phase sync is reported as unsupported, so the run exercises the controller without
              // it.
              override fun isPhaseSyncSupported() = false
            })
    // start posts the first Choreographer frame, which is the first "post" in the expected list.
    controller.start()
    controller.onFrame(vsyncNs)
    proceed = false
    // With proceed false this frame neither ticks, commits nor posts again, so the list ends with
    // the post from the first frame.
    controller.onFrame(2 * vsyncNs)
    assertEquals(listOf("post", "tick", "commit", "post"), calls)
  }
}
