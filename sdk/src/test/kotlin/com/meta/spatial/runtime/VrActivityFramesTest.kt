/*
 * Runs a real VrActivity subclass through its Android lifecycle and lets frames arrive from the
 * main looper. TickingActivity writes each scene tick, each system run and each key press into one
 * list and records session state changes, so a test can read back the order of work. Frames are
 * driven by advancing the looper one display frame at a time. After pause, stop and destroy,
 * further frames must add nothing, and the data model must be reset.
 */
package com.meta.spatial.runtime

import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase
import com.meta.spatial.stubs.engine.ShadowSpatialInterface
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// One display frame: the engine stand-in paces vsyncs to it from spatial.init on.
private val FRAME = Duration.ofNanos(ShadowSpatialInterface.FRAME_NS)

@RunWith(RobolectricTestRunner::class)
class VrActivityFramesTest {
  // Registers two systems in onCreate after super, and its tick runs them, so each frame appends
  // one tick followed by both system names.
  class TickingActivity : VrActivity() {
    val log = mutableListOf<String>()
    val states = mutableListOf<SessionState>()

    /**
     * Open and inner, so each subclass logs into its own activity's list under a fixed name.
     */
    open inner class Mark(private val name: String) : SystemBase() {
      override fun execute() {
        log += name
      }
    }

    inner class First : Mark("first")

    inner class Second : Mark("second")

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      systemManager.registerSystem(First())
      systemManager.registerSystem(Second())
    }

    override fun onSceneTick() {
      log += "tick"
      // Systems run in registration order, which the expected log relies on.
      systemManager.execute()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
      log += "key"
      return true
    }

    override fun onSessionStateChanged(state: SessionState) {
      // Recorded before the base handler runs, so every state the activity is given is kept.
      states += state
      super.onSessionStateChanged(state)
    }
  }

  // Each step advances the main looper's clock by one frame and runs what falls due; the expected
  // log counts one tick per step.
  private fun runFrames(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(FRAME) }

  @Test
  fun startedActivityRunsFramesThroughItsSystemsAndIsDestroyed() {
    val controller = Robolectric.buildActivity(TickingActivity::class.java).setup()
    val activity = controller.get()
    val entity = Entity.create()
    runFrames(10)

    // Every frame ticks the scene, and each tick runs the systems in order.
    assertEquals(List(10) { listOf("tick", "first", "second") }.flatten(), activity.log)
    assertEquals(SessionState.FOCUSED, activity.states.last())
    // A freshly created entity is not marked for deletion.
    assertFalse(entity.willBeDeleted())
    // dumpsys's text, JSON and listing forms show the systems' count.
    for (args in listOf(arrayOf(), arrayOf("--json"), arrayOf("--list"))) {
      // dump writes into a StringWriter so that its text can be searched.
      val out = StringWriter().also { activity.dump("", null, PrintWriter(it), args) }.toString()
      assertTrue(out, out.contains("First") && out.contains("execute_count"))
    }

    // A key from a device that is no tracked controller reaches the activity.
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    assertEquals("key", activity.log.last())

    // After destroy the frame loop must stop: ten more frames leave the log unchanged.
    controller.pause().stop().destroy()
    val ticks = activity.log.size
    runFrames(10)
    assertEquals(ticks, activity.log.size)
    // Destroy resets the data model id to 0.
    assertEquals(0L, activity.getDataModel().getDataModelId())
  }
}
