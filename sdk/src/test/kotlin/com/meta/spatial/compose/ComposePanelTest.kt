/*
 * Tests Compose panel registrations under Robolectric, using an activity that registers only
 * ComposeFeature. The first test builds a composePanel registration, creates its panel for a new
 * entity, advances the paused choreographer by one frame so the view gets attached, renders it,
 * taps the button, and checks that destroying the activity drops the composition. The second test
 * checks that ComposeViewPanelRegistration passes the view from composeViewCreator into its setup
 * callback. The file-level tap helper sends a down and up pair at one point.
 */
package com.meta.spatial.compose

import android.os.Looper
import android.view.MotionEvent
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.UIPanelSettings
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.theme.SpatialTheme
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ComposePanelTest {
  class TestActivity : AppSystemActivity() {
    override fun registerFeatures(): List<SpatialFeature> = listOf(ComposeFeature())
  }

  @Before
  fun paceFrames() {
    // Frames come every 16 ms of the looper's clock, as on a device.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
  }

  @Test
  fun composePanelComposesContentUntilActivityIsDestroyed() {
    val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    val activity = controller.get()
    // The panel views' lifecycle owner follows the activity, so it is RESUMED once setup() has
    // run.
    val owner = activity.panelViewLifecycleOwner
    assertEquals(Lifecycle.State.RESUMED, owner.lifecycle.currentState)

    var clicks = 0
    val registration =
        PanelRegistration(1).composePanel {
          setContent {
            SpatialTheme { PrimaryButton("Go", { clicks++ }, Modifier.size(120.dp, 40.dp)) }
          }
        }
    // panelCreator(scene, context) returns a factory that is called per entity; its result must
    // not be null.
    val panel = registration.panelCreator(activity.scene, activity.spatialContext)(Entity.create())!!
    val view = panel.rootView as ComposeView
    // The panel's presentation attaches the view to its window at the next frame.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    assertTrue(view.isAttachedToWindow)
    // Laying the view out gives it a size, so it can render and take the tap.
    view.layout(0, 0, 200, 100)
    assertNotNull(view.renderToPng())
    assertTrue(view.hasComposition)

    // A tap on the button reaches its onClick.
    tap(view, 60f, 20f)
    assertEquals(1, clicks)

    // Full teardown moves the owner to DESTROYED, and the composition is disposed with it.
    controller.pause().stop().destroy()
    assertEquals(Lifecycle.State.DESTROYED, owner.lifecycle.currentState)
    assertFalse(view.hasComposition)
  }

  @Test
  fun composeViewRegistrationHandsTheViewToItsSetup() {
    val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    val activity = controller.get()
    var setupView: ComposeView? = null
    val registration =
        ComposeViewPanelRegistration(
            2,
            composeViewCreator = { _, ctx -> ComposeView(ctx).apply { setContent { Text("x") } } },
            settingsCreator = { UIPanelSettings() },
            panelSetupWithComposeView = { view, _, _ -> setupView = view },
        )
    val panel = registration.panelCreator(activity.scene, activity.spatialContext)(Entity.create())!!
    // The setup callback must receive the very instance that became the panel's root view.
    assertSame(panel.rootView, setupView)
    controller.pause().stop().destroy()
  }
}

/** Taps [view] at ([x], [y]) px and lets the composition settle. */
private fun tap(view: ComposeView, x: Float, y: Float) {
  for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
    // Down time, event time and meta state are all zero; only the action and position vary.
    val event = MotionEvent.obtain(0L, 0L, action, x, y, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
  }
  view.renderImage()
}
