/*
 * Builds a panel scene object by hand on a live Robolectric activity and checks what it holds. A
 * SpatialInterface is created, initialised with the activity and wrapped in a Scene. The panel is
 * built from a PanelConfigOptions2 chain that gives its pixel size, a content view factory and a
 * creation callback. The test then checks the callback, the inflated view, the display size, and
 * scene membership before and after destroy.
 */
package com.meta.spatial.runtime

import android.app.Activity
import android.widget.TextView
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.runtime.panel.PanelConfigOptions2
import com.meta.spatial.runtime.panel.contentView
import com.meta.spatial.runtime.panel.onPanelCreation
import com.meta.spatial.runtime.panel.resolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PanelSceneObjectTest {
  @Test
  fun viewPanelShowsItsViewAtTheConfiguredSizeAndRunsOnPanelCreation() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val spatial = SpatialInterface().apply { create() }
    spatial.init(activity, false, 1f, emptyList())
    val scene = Scene(spatial)
    // Set by the onPanelCreation callback; the assertSame right after construction shows that the
    // callback has run by the time the constructor returns.
    var created: PanelSceneObject? = null
    val config =
        PanelConfigOptions2.resolution(widthInPx = 200, heightInPx = 100)
            .contentView { TextView(it) }
            .onPanelCreation { panel, _ -> created = panel }
    val panel =
        PanelSceneObject(
            scene, SpatialContext(activity, spatial), Entity(spatial.dataModel, 1L), config)
    assertSame(panel, created)
    assertTrue(panel.rootView is TextView)
    assertEquals(200, panel.display()!!.widthInPx)
    assertEquals(100, panel.display()!!.heightInPx)
    // Construction alone adds the panel to the scene.
    assertTrue(scene.hasObject(panel))
    panel.destroy()
    assertFalse(scene.hasObject(panel))
    // destroy both removes the panel from the scene and drops its root view.
    assertNull(panel.rootView)
  }
}
