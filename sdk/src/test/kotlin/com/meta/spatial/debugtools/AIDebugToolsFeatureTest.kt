package com.meta.spatial.debugtools

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector3
import com.meta.spatial.stubs.engine.Engine
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Box
import com.meta.spatial.toolkit.Mesh
import com.meta.spatial.toolkit.Named
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AIDebugToolsFeatureTest {
  class TestActivity : AppSystemActivity() {
    var clicks = 0

    override fun registerFeatures(): List<SpatialFeature> =
        listOf(AIDebugToolsFeature(this), HotReloadFeature(this))

    override fun registerPanels() =
        listOf(PanelRegistration(PANEL_ID) { view { Button(it).apply { text = "OK"; setOnClickListener { clicks++ } } } })
  }

  private lateinit var controller: ActivityController<TestActivity>
  private lateinit var activity: TestActivity
  private lateinit var cube: Entity

  @Before
  fun setUp() {
    // Frames then wait for the clock, so idling the looper ends.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    controller = Robolectric.buildActivity(TestActivity::class.java)
    activity = controller.setup().get()
    // The broadcasts stand in for adb shell's, which hold DUMP.
    shadowOf(activity.application).grantPermissions(Manifest.permission.DUMP)
    cube = Entity.create(Named("RedCube"), Transform(Pose(Vector3(1f, 0f, 2f))))
    frame()
  }

  @After
  fun tearDown() {
    controller.pause().stop().destroy()
  }

  private fun frame() {
    activity.onSceneTick()
    idle()
  }

  /** Turns the main looper by one frame's time. */
  private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

  /** Sends an ordered broadcast and returns (result code, result data) as the sender reads them. */
  private fun broadcast(intent: Intent): Pair<Int, String?> {
    var reply: Pair<Int, String?> = -1 to null
    activity.sendOrderedBroadcast(
        intent,
        null,
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, i: Intent?) {
            reply = resultCode to resultData
          }
        },
        null,
        0,
        null,
        null)
    idle()
    return reply
  }

  private fun send(command: String, extras: Intent.() -> Unit = {}): JSONObject {
    val (code, data) = broadcast(Intent(ACTION).putExtra("command", command).apply(extras))
    val json = JSONObject(data!!)
    assertEquals(if (json.getBoolean("success")) 1 else 0, code)
    return json
  }

  private fun ok(command: String, extras: Intent.() -> Unit = {}): JSONObject =
      send(command, extras).also { assertTrue(it.toString(), it.getBoolean("success")) }

  private fun data(command: String, extras: Intent.() -> Unit = {}) = ok(command, extras).getJSONObject("data")

  private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

  private fun viewer() = activity.scene.getViewerPose()

  private fun assertNear(expected: Vector3, actual: Vector3) =
      assertTrue("$expected != $actual", (expected - actual).length() < 1e-3f)

  @Test
  fun sceneAndEntityCommandsDescribeTheDataModel() {
    val listed = data("list_entities").getJSONArray("entities").objects().single { it.getLong("id") == cube.id }
    assertEquals("RedCube", listed.getString("name"))
    assertTrue(listed.getJSONArray("componentTypes").toString().contains("Named"))
    assertTrue(data("get_entities").getJSONArray("entities").toString().contains("${cube.id}"))
    val has = data("query_entities") { putExtra("query_type", "has").putExtra("component_ids", intArrayOf(Named.id)) }
    assertTrue(has.getJSONArray("entities").toString().contains("${cube.id}"))
    val details = data("get_entity_details") { putExtra("entity_id", cube.id) }
    assertEquals(1.0, details.getJSONObject("transform").getJSONObject("position").getDouble("x"), 1e-6)
    val components = data("list_entity_components") { putExtra("entity_id", cube.id) }
    assertTrue(components.getJSONArray("components").toString().contains("Transform"))
    val hierarchy = data("dump_hierarchy") { putExtra("entity_id", cube.id) }
    assertEquals("RedCube", hierarchy.getJSONArray("root_entities").getJSONObject(0).getString("name"))
    assertTrue(data("list_systems").toString().contains(AIDebugToolsSystem::class.java.name))
    val found = data("find_entity_by_name") { putExtra("pattern", "redc") }
    assertEquals(cube.id, found.getJSONArray("matches").getJSONObject(0).getLong("id"))
    assertTrue(data("get_viewer_pose").has("rotation"))
  }

  @Test
  fun cameraCommandsMoveTheViewer() {
    ok("set_viewer_pose") { putExtra("y", 1f).putExtra("look_at_entity_name", "RedCube") }
    assertNear(Vector3(0f, 1f, 0f), viewer().t)
    ok("move_camera") { putExtra("x", 3f) }
    assertNear(Vector3(3f, 1f, 0f), viewer().t)
    ok("disable_virtual_camera")
    assertNear(Vector3(0f), viewer().t)
    ok("enable_virtual_camera")
    assertNear(Vector3(3f, 1f, 0f), viewer().t)
    // Teleport: from (3,1,0) the way back from the cube is (2,1,-2)/3; the viewer goes 2 m along it,
    // is set at eye height and faces the cube.
    ok("teleport_to_entity") { putExtra("entity_id", cube.id) }
    assertNear(Vector3(1f + 4f / 3f, 1.6f, 2f - 4f / 3f), viewer().t)
    assertNear(Vector3(-0.7071f, 0f, 0.7071f), viewer().q * Vector3(0f, 0f, 1f))
  }

  @Test
  fun setEntityTransformMovesOnlyTheGivenAxes() {
    ok("set_entity_transform") { putExtra("entity_name", "RedCube").putExtra("y", 3f) }
    assertNear(Vector3(1f, 3f, 2f), cube.getComponent<Transform>().transform.t)
  }

  @Test
  fun crashCommandsAnswerFromTheMonitors() {
    assertEquals(0, data("get_crash_history").getInt("crash_count"))
    assertEquals("No crashes recorded", send("get_last_crash").getString("message"))
    assertTrue(data("get_stack_trace").getJSONArray("stack_trace").length() > 0)
    assertTrue(data("get_all_threads").getInt("thread_count") > 0)
    // No logcat on the host: the ANR scan finds nothing.
    assertEquals(0, data("check_anrs").getInt("anr_count"))
  }

  @Test
  fun crashHistoryKeepsCrashesInOrderAndChainsToThePreviousHandler() {
    CrashMonitor.uninstall() // the feature's, so that this test's handler is the previous one
    val saved = Thread.getDefaultUncaughtExceptionHandler()
    val chained = mutableListOf<Throwable>()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> chained += e }
    try {
      CrashMonitor.install("test")
      val first = IllegalStateException("first", RuntimeException("root"))
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), first)
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), Error("second"))
      assertEquals(first, chained[0])
      val last = data("get_last_crash")
      assertEquals("Error", last.getString("exception_type"))
      // Every reply carries the first crash.
      assertEquals("first", last.getJSONObject("first_crash").getString("message"))
      assertTrue(last.getJSONObject("first_crash").getJSONArray("stack_trace").toString().contains("Caused by: java.lang.RuntimeException: root"))
      assertEquals(2, data("get_crash_history").getInt("crash_count"))
      // Uninstalling puts the previous handler back: later crashes go there only.
      CrashMonitor.uninstall()
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), Error("third"))
      assertEquals(3, chained.size)
      assertEquals(2, CrashMonitor.getCrashHistory().size)
    } finally {
      CrashMonitor.clearHistory()
      Thread.setDefaultUncaughtExceptionHandler(saved)
      CrashMonitor.install("test") // as the feature left it, for its shutdown to undo
    }
  }

  @Test
  fun panelCommandsInspectAndClickThePanel() {
    val panel = Entity.create(Panel(PANEL_ID), Transform(), Named("Menu"))
    frame()
    assertEquals(panel.id, data("get_panels").getJSONArray("panels").getJSONObject(0).getLong("entity_id"))
    assertTrue(data("get_panel_info") { putExtra("entity_name", "Menu") }.getBoolean("has_display"))
    val elements = data("get_panel_ui_elements") { putExtra("entity_id", panel.id).putExtra("use_accessibility", false) }
    assertEquals("OK", elements.getJSONArray("elements").getJSONObject(0).getString("text"))
    data("click_panel_view") { putExtra("entity_id", panel.id).putExtra("text", "OK") }
    assertEquals(1, activity.clicks)
    // Touches go to the panel's display (injected into its virtual display): the reply names the pixel.
    val width = data("get_panel_info") { putExtra("entity_id", panel.id) }.getInt("width_px")
    val click = data("inject_panel_click") { putExtra("entity_id", panel.id).putExtra("u", 0.25f).putExtra("v", 0.5f) }
    assertEquals(width * 0.25, click.getDouble("pixel_x"), 1e-3)
    frame()
    assertEquals(2, activity.clicks)
    assertTrue(send("inject_panel_hover") { putExtra("entity_id", panel.id) }.getString("message").startsWith("Hover event sent at (0.5, 0.5)"))
    val ui = send("click_ui_element") { putExtra("entity_id", panel.id).putExtra("text", "OK") }
    assertEquals(ui.toString(), "OK", ui.getJSONObject("data").getString("text"))
    // A ray that hits the panel clicks at the hit's texture coordinate: the panel is placed 2 m ahead
    // so that the ray crosses it a quarter of the way along and half way down.
    val clicks = activity.clicks
    val b = sceneObject(panel).mesh!!.computeCombinedBounds()
    panel.setComponent(Transform(Pose(Vector3(-(b.min.x + (b.max.x - b.min.x) * 0.25f), 1f - (b.min.y + b.max.y) / 2f, 2f))))
    frame()
    assertEquals(width * 0.25, data("inject_ray_click") { ray() }.getDouble("pixel_x"), 1e-3)
    frame()
    assertEquals(clicks + 1, activity.clicks)
  }

  private fun sceneObject(e: Entity) = activity.systemManager.findSystem<SceneObjectSystem>().getSceneObject(e)!!.getNow(null)!!

  private fun Intent.ray() =
      putExtra("origin_x", 0f).putExtra("origin_y", 1f).putExtra("origin_z", 0f)
          .putExtra("dir_x", 0f).putExtra("dir_y", 0f).putExtra("dir_z", 1f)

  @Test
  fun buttonClickCommandsSendTheEntityAButtonClick() {
    val heard = mutableListOf<Long>()
    cube.dataModel.registerEventListener(cube, "buttonclick") { e, _ -> heard += e.id }
    data("trigger_entity_button_click") { putExtra("entity_name", "RedCube") }
    assertEquals("No hit detected", send("inject_ray_click") { ray() }.getString("message"))
    // Given a box mesh, placed at its Transform, the cube is hit by a ray from x = 1 at its height.
    cube.setComponents(listOf(Mesh(Uri.parse("mesh://box")), Box(Vector3(-0.5f), Vector3(0.5f))))
    frame()
    assertEquals("Ray click dispatched to entity", send("inject_ray_click") { ray().putExtra("origin_x", 1f).putExtra("origin_y", 0f) }.getString("message"))
    assertEquals(listOf(cube.id, cube.id), heard)
  }

  @Test
  fun commandsAndAliasesAreParsedAndUnknownOnesRefused() {
    val unknown = send("nope")
    assertEquals("Unknown command: nope. Use 'list_commands' to see available commands.", unknown.getString("message"))
    // Every listed command is answered by a handler (missing extras give that handler's own error).
    val commands = data("list_commands").getJSONArray("commands")
    for (i in 0 until commands.length()) {
      assertFalse(send(commands.getString(i)).getString("message").startsWith("Unknown command"))
    }
    val byId: Intent.() -> Unit = { putExtra("entity_id", cube.id) }
    assertEquals(data("get_entity_details", byId).toString(), data("get_entity", byId).toString())
    val byName: Intent.() -> Unit = { putExtra("pattern", "cube") }
    assertEquals(data("find_entity_by_name", byName).toString(), data("find_by_name", byName).toString())
    // The older action is heard too; an intent without a command gets no answer.
    assertTrue(JSONObject(broadcast(Intent("com.meta.spatial.AI_COMMAND").putExtra("command", "get_panels")).second!!).getBoolean("success"))
    assertNull(broadcast(Intent(ACTION)).second)
    // The screenshot answers as the code does: not available here.
    assertFalse(send("take_screenshot").getBoolean("success"))
    // Each result is also written to a file named after its command.
    val results = File(activity.getExternalFilesDir(null), "debug_results").list()!!
    assertTrue(results.any { it.startsWith("take_screenshot_") && it.endsWith(".json") })
    // A sender without DUMP, such as another app, gets no answer.
    shadowOf(activity.application).denyPermissions(Manifest.permission.DUMP)
    assertNull(broadcast(Intent(ACTION).putExtra("command", "get_panels")).second)
  }

  @Test
  fun lookAtTurnsTheViewerAboutYOnlyTowardsTheTarget() {
    // From (0,1,0) towards (3,5,0): only the horizontal direction counts, so +Z turns to +X.
    ok("set_viewer_pose") { putExtra("y", 1f).putExtra("look_at_x", 3f).putExtra("look_at_y", 5f).putExtra("look_at_z", 0f) }
    assertNear(Vector3(1f, 0f, 0f), viewer().q * Vector3(0f, 0f, 1f))
    // Entity id wins over name and point; a target without Transform or a missing name fails.
    ok("set_viewer_pose") { putExtra("look_at_entity_id", cube.id).putExtra("look_at_entity_name", "x") }
    assertNear(Vector3(1f, 0f, 2f).normalize(), viewer().q * Vector3(0f, 0f, 1f))
    val bare = Entity.create(Named("bare"))
    assertFalse(send("set_viewer_pose") { putExtra("look_at_entity_id", bare.id) }.getBoolean("success"))
    assertEquals("Entity with name 'x' not found", send("set_viewer_pose") { putExtra("look_at_entity_name", "x") }.getString("message"))
    // Without a target the yaw comes from "rotation" in degrees.
    ok("set_viewer_pose") { putExtra("rotation", 90f) }
    assertNear(Vector3(1f, 0f, 0f), viewer().q * Vector3(0f, 0f, 1f))
  }

  @Test
  fun sceneLogReportsEntitiesEveryFiveSeconds() {
    assertTrue(ShadowLog.getLogsForTag("AIDebugToolsSystem").isEmpty())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100))
    val count = com.meta.spatial.core.Query.where { has(Transform.id) }.eval().count()
    val logs = ShadowLog.getLogsForTag("AIDebugToolsSystem").map { it.msg }
    assertEquals(1, logs.size)
    assertTrue(logs[0], logs[0].contains("Entities: $count | Transforms: $count | Viewer:"))
  }

  @Test
  fun hotReloadAnswersAndReloadsChangedGlxfAndMeshFiles() {
    assertEquals(1 to "HotReloadFeature is available", broadcast(Intent("$DEBUG.CHECK_HOT_RELOAD_FEATURE_AVAILABLE")))
    val scene = Uri.parse("apk:///debugtools/scene.glxf")
    onMain { activity.glXFManager.inflateGLXF(scene) }
    val model = Entity.create(Mesh(Uri.parse("apk:///debugtools/model.glb")), Transform())
    frame()
    // The tool pushes the changed files into app_assets, then broadcasts that the push is complete.
    val assets = File(activity.getExternalFilesDir(null)!!.canonicalFile, "app_assets/debugtools")
    assets.mkdirs()
    Thread.sleep(300) // the new folder is watched once its creation is heard
    File(assets, "scene.glxf").writeText("""{"asset":{"version":"1"},"nodes":[{"name":"Box","translation":[0,2,0]}]}""")
    File(assets, "model.glb").writeText("glb")
    // Nothing is reloaded before the push is complete.
    Thread.sleep(300)
    frame()
    assertEquals(listOf(1f), boxY())
    broadcast(Intent("$DEBUG.HOT_RELOAD_PUSH_COMPLETE"))
    frame()
    val deadline = System.currentTimeMillis() + 10_000
    while (boxY() != listOf(2f) && System.currentTimeMillis() < deadline) frame().also { Thread.sleep(5) }
    assertEquals(listOf(2f), boxY())
    val mesh = activity.systemManager.findSystem<SceneObjectSystem>().getSceneObject(model)!!.getNow(null)!!.mesh!!
    assertEquals("file://${assets.path}/model.glb", Engine.get<String>(mesh.handle, "File"))
  }

  private fun boxY(): List<Float> =
      com.meta.spatial.core.Query.where { has(Named.id) }.eval()
          .filter { it.getComponent<Named>().name == "Box" }
          .map { com.meta.spatial.toolkit.getAbsoluteTransform(it).t.y }
          .toList()

  /** Runs [block] on the main dispatcher, turning the main looper until it completes. */
  private fun <T> onMain(block: suspend () -> T): T {
    val result = CompletableFuture<T>()
    CoroutineScope(Dispatchers.Main).launch {
      runCatching { block() }.fold({ result.complete(it) }, { result.completeExceptionally(it) })
    }
    val deadline = System.currentTimeMillis() + 10_000
    while (!result.isDone && System.currentTimeMillis() < deadline) {
      idle()
      Thread.sleep(2)
    }
    check(result.isDone) { "timed out" }
    return result.get()
  }

  companion object {
    const val PANEL_ID = 0x7f0f0007
    const val DEBUG = "com.meta.spatial.debugtools"
    const val ACTION = "$DEBUG.AI_DEBUG_COMMAND"
  }
}
