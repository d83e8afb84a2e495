package com.meta.spatial.vr

import android.os.Looper
import android.view.View
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemBase
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.PanelRegistration
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** An app as users of the SDK write one: it registers the features under test and one panel. */
class VrTestActivity : AppSystemActivity() {
  override fun registerFeatures(): List<SpatialFeature> = features(this)

  override fun registerPanels(): List<PanelRegistration> =
      listOf(PanelRegistration(PANEL) { view { ctx -> View(ctx) } })

  companion object {
    const val PANEL = 1
    var features: (VrTestActivity) -> List<SpatialFeature> = { emptyList() }
  }
}

/** Starts the app with [features] and runs its frames on the main looper. */
class VrTestApp(features: (VrTestActivity) -> List<SpatialFeature>) {
  private val controller: ActivityController<VrTestActivity>
  val activity: VrTestActivity

  init {
    VrTestActivity.features = features
    // Frames run only when the test advances the clock, one per 17 ms.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(17))
    controller = Robolectric.buildActivity(VrTestActivity::class.java).setup()
    activity = controller.get()
    frames(1)
  }

  /** Ends the app, so the next test can start one (one VR activity per process). */
  fun close() {
    controller.pause().stop().destroy()
  }

  inline fun <reified T : SystemBase> system(): T = activity.getSystemManager().findSystem<T>()

  fun frames(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)) }
}
