/*
 * Runs panel animation components through a VrTestApp frame loop under Robolectric and reads the
 * results back from calls recorded by the stub Engine. scaleOf reads the first value passed to
 * SetScale on the panel's scene-object handle. panelObject takes the scene object only if its
 * future is already complete, so frames must run before any read. The tests check in-progress and
 * final scale and cylinder radius, and that a finished scale-out removes the panel.
 */
package com.meta.spatial.animation

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PanelShapeType
import com.meta.spatial.splat.SpatialSDKExperimentalSplatAPI
import com.meta.spatial.splat.SplatFeature
import com.meta.spatial.stubs.engine.Engine
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.vr.VrTestActivity
import com.meta.spatial.vr.VrTestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(SpatialSDKExperimentalSplatAPI::class)
@RunWith(RobolectricTestRunner::class)
class PanelAnimationTest {
  // With SplatFeature, as in the example app, the transform tick applies Scale (ScaleSystem removed).
  private val app = VrTestApp { listOf(PanelAnimationFeature(), SplatFeature(it.spatialContext, it.systemManager)) }

  /**
   * Closes the app after each test so no features or entities carry over.
   */
  @After fun tearDown() = app.close()

  private fun now() = DataModel.getLocalDataModelTime()

  private fun panelObject(e: Entity) =
      app.system<SceneObjectSystem>().getSceneObject(e)!!.getNow(null) as PanelSceneObject

  private fun scaleOf(e: Entity): Float = Engine.get<List<Float>>(panelObject(e).handle, "SetScale")!![0]

  @Test
  fun panelScalesInThenOutAndIsRemoved() {
    val panel =
        Entity.create(Panel(VrTestActivity.PANEL), Transform(), PanelScaleInAnimation(startTime = now(), durationInMs = 200))
    app.frames(6)
    // Partway through the 200 ms scale-in, the scale sits strictly between the start and the full
    // size.
    assertTrue(scaleOf(panel) in 0.02f..0.99f)
    app.frames(10)
    assertEquals(1f, scaleOf(panel))

    panel.setComponent(PanelScaleOutAnimation(startTime = now(), durationInMs = 100))
    app.frames(3)
    assertTrue(scaleOf(panel) < 1f)
    app.frames(8)
    // Once the scale-out has finished, a query on Panel no longer finds the entity.
    assertFalse(Query.where { has(Panel.id) }.eval().contains(panel))
  }

  @Test
  fun quadPanelBendsIntoACylinderOfTheTargetRadius() {
    val panel = Entity.create(Panel(VrTestActivity.PANEL), Transform())
    val brief = Entity.create(Panel(VrTestActivity.PANEL), Transform())
    // Frames run first so both panels exist before their bend animations start.
    app.frames(2)
    panel.setComponent(PanelQuadCylinderAnimation(targetRadius = 1f, startTime = now(), durationInMs = 200))
    // Shorter than a frame: already over at its first step.
    brief.setComponent(PanelQuadCylinderAnimation(targetRadius = 2f, startTime = now(), durationInMs = 10))
    app.frames(2)
    val config = panelObject(panel).panelShapeConfig!!
    assertEquals(PanelShapeType.CYLINDER, config.panelShapeType)
    // The radius falls from nearly flat (100x the target) towards the target.
    assertTrue(config.radiusForCylinderOrSphere in 1.01f..100f)
    app.frames(12)
    // Both end on their target, though 200 ms is not a whole number of frames.
    assertEquals(1f, panelObject(panel).panelShapeConfig!!.radiusForCylinderOrSphere, 1e-5f)
    assertEquals(2f, panelObject(brief).panelShapeConfig!!.radiusForCylinderOrSphere, 1e-5f)
  }
}
