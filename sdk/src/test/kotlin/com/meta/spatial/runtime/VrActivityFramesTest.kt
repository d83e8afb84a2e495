package com.meta.spatial.runtime

import android.os.Bundle
import android.os.Looper
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VrActivityFramesTest {
  class TickingActivity : VrActivity() {
    val log = mutableListOf<String>()
    val states = mutableListOf<SessionState>()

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
      systemManager.execute()
    }

    override fun onSessionStateChanged(state: SessionState) {
      states += state
      super.onSessionStateChanged(state)
    }
  }

  @Test
  fun startedActivityRunsFramesThroughItsSystemsAndIsDestroyed() {
    val controller = Robolectric.buildActivity(TickingActivity::class.java).setup()
    val activity = controller.get()
    val entity = Entity.create()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    assertTrue(activity.log.size >= 6)
    assertEquals(listOf("tick", "first", "second"), activity.log.take(3))
    assertEquals(activity.log.size, activity.log.windowed(3, 3).count { it == listOf("tick", "first", "second") } * 3)
    assertEquals(SessionState.FOCUSED, activity.states.last())
    assertFalse(entity.willBeDeleted())

    controller.pause().stop().destroy()
    val ticks = activity.log.size
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    assertEquals(ticks, activity.log.size)
    assertEquals(0L, activity.getDataModel().getDataModelId())
  }
}
