/*
 * Runs the toolkit's systems inside an AppSystemActivity with frames paused, then drives them by
 * hand. A test creates entities, runs one frame with onSceneTick, and reads the results back
 * through SceneObjectSystem or through the calls the engine recorded. Work that must run on the
 * main dispatcher, such as glXF inflation and reload, goes through onMain. onMain pumps the main
 * looper until the coroutine finishes, so results from other threads get posted back in time.
 */
package com.meta.spatial.toolkit

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.stubs.engine.Engine
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolkitFeatureTest {
  class TestActivity : AppSystemActivity() {
    /**
     * One panel registration whose content is a plain View; the Panel tests use it through
     * PANEL_ID.
     */
    override fun registerPanels() = listOf(PanelRegistration(PANEL_ID) { view { View(it) } })

    /**
     * A public wrapper so the test can register the activity's testing receivers.
     */
    fun startTestReceivers() = registerTestingIntentReceivers()
  }

  private lateinit var activity: TestActivity

  private lateinit var activityController: ActivityController<TestActivity>

  @Before
  fun setUp() {
    // Frames run only when a test asks for one (activity.onSceneTick()).
    ShadowChoreographer.setPaused(true)
    activityController = Robolectric.buildActivity(TestActivity::class.java)
    activity = activityController.setup().get()
  }

  @After
  fun tearDown() {
    activityController.pause().stop().destroy()
  }

  private fun frame() = activity.onSceneTick()

  /**
   * getNow(null) returns null while the scene object is still being created, so callers get null
   * instead of blocking.
   */
  private fun sceneObject(e: Entity): SceneObject? =
      activity.systemManager.findSystem<SceneObjectSystem>().getSceneObject(e)?.getNow(null)

  /** Runs [block] on the main dispatcher, turning the main looper until it completes. */
  private fun <T> onMain(block: suspend () -> T): T {
    val result = CompletableFuture<T>()
    CoroutineScope(Dispatchers.Main).launch {
      // Any exception from block goes to the future, so the final get rethrows it wrapped in
      // ExecutionException.
      runCatching { block() }.fold({ result.complete(it) }, { result.completeExceptionally(it) })
    }
    // Ten seconds of wall time; each pass advances the main looper 10 ms and sleeps 2 ms so that
    // background work can post back.
    val deadline = System.currentTimeMillis() + 10_000
    while (!result.isDone && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
    }
    // If the deadline passed, get waits one more second and then throws TimeoutException.
    return result.get(1, TimeUnit.SECONDS)
  }

  /**
   * The engine records a "Bounds" value against the mesh handle; the !! fails the test if the mesh
   * or the value is missing.
   */
  private fun meshBounds(so: SceneObject) = Engine.get<Bound3D>(so.mesh!!.handle, "Bounds")!!

  @Test
  fun builtInShapeBecomesSceneObjectAndIsDestroyedWithEntity() {
    val box = Entity.create(Mesh(Uri.parse(MESH_BOX_URI)), Box(Vector3(-1f), Vector3(2f)), Transform())
    frame()
    val so = sceneObject(box)!!
    // The Box's second vector shows up as the maximum of the mesh bounds.
    assertEquals(Vector3(2f), meshBounds(so).max)
    // The shape's Material was added by the creator.
    assertTrue(box.hasComponent<Material>())
    box.destroy()
    frame()
    // One frame after destroy is enough to drop the scene object.
    assertNull(activity.systemManager.findSystem<SceneObjectSystem>().getSceneObject(box))
  }

  @Test
  fun visibleAndScaleReachTheSceneObject() {
    val e = Entity.create(Mesh(Uri.parse(MESH_SPHERE_URI)), Sphere(1f), Visible(false), Scale(2f))
    frame()
    val handle = sceneObject(e)!!.handle
    // The engine keeps every SetVisible and SetScale call for each handle; one entry each shows
    // the values were applied once, at creation.
    assertEquals(listOf(false), Engine.get<List<Boolean>>(handle, "SetVisible"))
    assertEquals(listOf(2f, 2f, 2f), Engine.get<List<Float>>(handle, "SetScale"))
  }

  @Test
  fun glxfSceneInflatesFindsNodesAndDeletes() {
    val dir = activity.filesDir
    // The root sits at (1, 2, 3) and has the cube as its child at local (0, 1, 0); the cube's
    // extras set Visible to false through the component JSON.
    File(dir, "scene.glxf").writeText(
        """{"asset":{"version":"1"},"assets":[{"uri":"cube.glb"}],"nodes":[
          {"name":"root","children":[1],"translation":[1,2,3]},
          {"name":"cube","asset":0,"translation":[0,1,0],"extras":{"meta_spatial":{"components":{
            "com.meta.spatial.toolkit.Visible":{"isVisible":{"type":"Boolean","keyString":"isVisible","value":false}}}}}}]}""")
    val info = onMain { activity.glXFManager.inflateGLXF(Uri.parse("file://$dir/scene.glxf"))!! }
    val root = info.getNodeByName("root").entity
    val cube = info.getNodeByName("cube").entity
    // X is mirrored for handedness; the child keeps its local pose under its parent.
    assertEquals(Vector3(-1f, 2f, 3f), root.getComponent<Transform>().transform.t)
    assertEquals(root, cube.getComponent<TransformParent>().entity)
    // The absolute position is the root's (-1, 2, 3) plus the child's local (0, 1, 0), which gives
    // (-1, 3, 3).
    assertEquals(Vector3(-1f, 3f, 3f), getAbsoluteTransform(cube).t)
    // The node's asset uri becomes the Mesh uri, ending in cube.glb.
    assertEquals("cube.glb", cube.getComponent<Mesh>().mesh.lastPathSegment)
    assertFalse(cube.getComponent<Visible>().isVisible)
    frame()
    assertNotNull(sceneObject(cube))
    activity.glXFManager.deleteGLXF(info)
    frame()
    // Once the next frame has run, the deleted glXF's cube no longer has a Transform.
    assertFalse(cube.hasComponent<Transform>())
  }

  @Test
  fun glxfReloadKeepingEntitiesAppliesTheNewFile() {
    val dir = activity.filesDir
    // The same single-node scene with only the cube's Y changed; X is 0, so the mirroring seen
    // above does not show.
    fun scene(y: Int) = """{"asset":{"version":"1"},"nodes":[{"name":"cube","translation":[0,$y,0]}]}"""
    File(dir, "a.glxf").writeText(scene(1))
    File(dir, "b.glxf").writeText(scene(5))
    val old = Uri.parse("file://$dir/a.glxf")
    val info = onMain { activity.glXFManager.inflateGLXF(old)!! }
    val cube = info.getNodeByName("cube").entity
    // With KEEP_EXISTING_ENTITIES, a reload updates the existing entities instead of creating new
    // ones.
    activity.glXFManager.setReloadType(GLXFReloadType.KEEP_EXISTING_ENTITIES)
    val meshManager = activity.systemManager.findSystem<MeshCreationSystem>().meshManager
    onMain { activity.glXFManager.reloadGLXFsFromFile(old, Uri.parse("file://$dir/b.glxf"), meshManager) }
    // The node still maps to the original entity, which is now at the new file's position.
    assertEquals(cube, info.getNodeByName("cube").entity)
    assertEquals(Vector3(0f, 5f, 0f), cube.getComponent<Transform>().transform.t)
  }

  @Test
  fun controllerGrabMovesGrabbableUntilReleased() {
    // The sphere sits at (0, 1, 2), 2 m from the controller along Z; maxHeight caps how high it
    // can be carried.
    val e = Entity.create(Mesh(Uri.parse(MESH_SPHERE_URI)), Sphere(0.1f), Grabbable(maxHeight = 1.5f), Transform(Pose(Vector3(0f, 1f, 2f))))
    val trigger = ButtonBits.buttonTriggerR
    // A controller at (0, 1, 0) with the right trigger held.
    val controller = Entity.create(Controller(buttonState = trigger, isActive = true), Transform(Pose(Vector3(0f, 1f, 0f))))
    frame()
    val hit = HitInfo(e, 0L, 0, 0, 2f, Vector3(0f, 1f, 2f), Vector3(0f, 0f, -1f), Vector2(0f, 0f))
    // Input on the hit with the trigger bits starts the grab.
    sceneObject(e)!!.onInput(hit, controller, trigger, trigger, 0L)
    assertTrue(e.getComponent<Grabbable>().isGrabbed)
    controller.setComponent(Transform(Pose(Vector3(1f, 1f, 0f))))
    frame()
    // Moving the controller 1 m along X moves the grabbed object by the same offset, from (0, 1,
    // 2) to (1, 1, 2).
    assertEquals(Vector3(1f, 1f, 2f), e.getComponent<Transform>().transform.t)
    // The height stays within the Grabbable's limits.
    controller.setComponent(Transform(Pose(Vector3(1f, 3f, 0f))))
    frame()
    // With the controller at y 3, the object would be carried to y 3, but maxHeight clamps it to
    // 1.5.
    assertEquals(1.5f, e.getComponent<Transform>().transform.t.y)
    controller.setComponent(Controller(buttonState = 0, isActive = true))
    frame()
    // Letting go of the trigger ends the grab on the next frame.
    assertFalse(e.getComponent<Grabbable>().isGrabbed)
  }

  @Test
  fun text3dUriBuildsAMeshAsync() {
    val e = Entity.create(Mesh(Text3D.create("Hi")), Transform())
    // The frame creates the scene object, but its mesh is built later.
    frame()
    val so = sceneObject(e)!!
    // Polls every 5 ms on the main dispatcher until the mesh is set, bounded by onMain's
    // ten-second deadline.
    onMain { while (so.mesh == null) kotlinx.coroutines.delay(5) }
    assertNotNull(so.mesh)
  }

  @Test
  fun panelRegistrationCreatesPanelSceneObject() {
    val e = Entity.create(Panel(PANEL_ID), Transform())
    frame()
    assertTrue(sceneObject(e) is PanelSceneObject)
  }

  @Test
  fun panelDimensionsSizeTheNewPanel() {
    val e = Entity.create(Panel(PANEL_ID), PanelDimensions(Vector2(3f, 1.5f)), Transform())
    frame()
    val config = (sceneObject(e) as PanelSceneObject).panelShapeConfig!!
    // The PanelDimensions of 3 by 1.5 become the panel shape's width and height.
    assertEquals(3f to 1.5f, config.width to config.height)
  }

  @Test
  fun microgestureListenerHearsStartedGestures() {
    val system = activity.systemManager.findSystem<MicrogesturesSystem>()
    val heard = mutableListOf<Pair<Int, Boolean>>()
    // The listener receives each gesture bit with whether it started; the returned handle is what
    // removes it.
    val handle = system.addListener { bit, started -> heard += bit to started }
    val tap = com.meta.spatial.runtime.MicrogestureBits.LeftMicrogestureTapThumb
    // The tap bit is both set and marked as changed, which reports it as started.
    Entity.create(Microgestures(microgestureState = tap, changedMicrogestures = tap))
    frame()
    assertEquals(listOf(tap to true), heard)
    assertTrue(system.removeListener(handle))
    // A second remove with the same handle finds nothing and returns false.
    assertFalse(system.removeListener(handle))
  }

  @Test
  fun setViewOriginBroadcastMovesTheViewOrigin() {
    activity.startTestReceivers()
    // Asks to move the view origin to x 1, z 2.
    val intent = Intent("com.meta.spatial.apps.experiments.SET_VIEW_ORIGIN").putExtra("x", 1f).putExtra("z", 2f)
    // A sender without DUMP, such as another app, doesn't move it; adb shell, which holds DUMP, does.
    activity.sendBroadcast(intent)
    // Lets the broadcast be delivered before the pose is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertEquals(Vector3(0f), activity.scene.getViewerPose().t)
    shadowOf(activity.application).grantPermissions(Manifest.permission.DUMP)
    activity.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    // The request leaves Y at 0.
    assertEquals(Vector3(1f, 0f, 2f), activity.scene.getViewerPose().t)
  }

  companion object {
    const val PANEL_ID = 0x7f0f0001
  }
}
