/*
 * Starts an AppSystemActivity that registers DataModelInspectorFeature and checks what the
 * inspector reports to InspectorStore. It covers the port, the schema version sent on each tick,
 * selection by clicking a mesh, and the JSON schema built by TickDataModelInspectorSystem.
 * Choreographer frames are paused, so the scene moves on only through explicit onSceneTick calls,
 * which keeps each test's tick count exact.
 */
package com.meta.spatial.datamodelinspector

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.stubs.engine.InspectorStore
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Box
import com.meta.spatial.toolkit.Mesh
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.Visible
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class DataModelInspectorFeatureTest {
  class TestActivity : AppSystemActivity() {
    override fun registerFeatures(): List<SpatialFeature> =
        listOf(DataModelInspectorFeature(spatial, componentManager))
  }

  private lateinit var controller: ActivityController<TestActivity>
  private lateinit var activity: TestActivity

  @Before
  fun setUp() {
    // Frames run only when a test asks for one (activity.onSceneTick()).
    ShadowChoreographer.setPaused(true)
    // setup() takes the activity through its start-up callbacks, so the feature is running before
    // each test begins.
    controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    activity = controller.get()
  }

  @After
  fun tearDown() {
    controller.pause().stop().destroy()
  }

  @Test
  fun inspectorStartsOnItsPortAndTicksWithTheSchemaVersion() {
    // The port is already set before any tick.
    assertEquals(8011, InspectorStore.port)
    activity.onSceneTick()
    // One tick reports the component manager's current schema version.
    assertEquals(activity.componentManager.getAttributeInfoMap().version, InspectorStore.lastTickVersion)
  }

  @Test
  fun clickingAMeshTogglesItsSelection() {
    val e = Entity.create(Mesh(Uri.parse("mesh://box")), Box(), Transform())
    activity.onSceneTick()
    activity.onSceneTick()
    // A later Mesh change must not add a second listener (that would toggle twice per click).
    e.setComponent(Mesh(Uri.parse("mesh://box")))
    activity.onSceneTick()
    // getSceneObject gives a future, and the wait on it is capped at five seconds.
    val so =
        activity.systemManager.findSystem<SceneObjectSystem>().getSceneObject(e)!!.get(5, TimeUnit.SECONDS)
    val hit = HitInfo(e, 0, 0, 0, 1f, Vector3(0f), Vector3(0f, 0f, 1f), Vector2(0f, 0f))
    so.onClickDown(hit, Entity.nullEntity())
    assertEquals(setOf(e.id), InspectorStore.selected)
    // A second click on the same entity removes it from the selection.
    so.onClickDown(hit, Entity.nullEntity())
    assertEquals(emptySet<Long>(), InspectorStore.selected)
  }

  @Test
  fun schemaJsonDescribesEveryAttribute() {
    val system = activity.systemManager.findSystem<TickDataModelInspectorSystem>()
    val json = JSONObject(system.convertMapToJsonString())
    val info = activity.componentManager.getAttributeInfoMap().map
    // The JSON has one top-level key per attribute, which is the attribute's index as a string.
    assertEquals(info.size, json.length())
    val (index, visible) = info.entries.first { it.value.componentId == Visible.id && it.value.name == "isVisible" }
    val entry = json.getJSONObject(index.toString())
    // The type is sent as the primitive's ordinal and the component id as cmpID, both as strings.
    assertEquals(visible.type.ordinal.toString(), entry.getString("type"))
    assertEquals(Visible.id.toString(), entry.getString("cmpID"))
    val (enumIndex, enumInfo) = info.entries.first { it.value.enumClass != null }
    val names = json.getJSONObject(enumIndex.toString()).getJSONArray("enumMap")
    // enumMap holds the constant names in the enum's declaration order.
    assertEquals(enumInfo.enumClass!!.enumConstants.map { it.name }, List(names.length()) { names.getString(it) })
  }
}
