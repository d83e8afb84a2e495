/*
 * Robolectric tests that run a real AppSystemActivity with the choreographer paused and check
 * toolkit rules end to end. They cover GLXF inflation from a JSON file, XML scene parsing through
 * RootLoader, the clampYAngle vector math, followable reset, parent-relative transforms and
 * reparenting, and the component DSL. setUp builds a fresh activity before every test and tearDown
 * destroys it. GLXF cases go through inflate, which runs the inflation as a coroutine on the main
 * dispatcher. It then idles the main looper until a future completes, so an inflation failure
 * reaches the test as an ExecutionException.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import android.net.Uri
import android.os.Looper
import android.util.Xml
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.dsl.update
import com.meta.spatial.toolkit.dsl.updateIfPresent
import com.meta.spatial.toolkit.dsl.with
import com.meta.spatial.toolkit.dsl.withOrNull
import com.meta.spatial.toolkit.inflate.LoaderContext
import com.meta.spatial.toolkit.inflate.RootLoader
import java.io.File
import java.io.StringReader
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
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
class ToolkitRulesTest {
  private lateinit var activity: AppSystemActivity

  /**
   * Kept so tearDown can take the same activity through pause, stop and destroy.
   */
  private lateinit var activityController: ActivityController<AppSystemActivity>

  @Before
  fun setUp() {
    // Frames run only when a test asks for one (activity.onSceneTick()).
    ShadowChoreographer.setPaused(true)
    activityController = Robolectric.buildActivity(AppSystemActivity::class.java)
    // setup() takes the activity through create, start, post-create, resume and visible before
    // get() returns it, so each test starts from a resumed activity.
    activity = activityController.setup().get()
  }

  @After
  fun tearDown() {
    activityController.pause().stop().destroy()
  }

  /**
   * Compares by the length of the difference rather than exactly, so float error from matrix
   * decomposition or rotation stays under 1e-4 and passes; the message shows both vectors.
   */
  private fun assertNear(expected: Vector3, actual: Vector3) =
      assertTrue("$expected != $actual", (expected - actual).length() < 1e-4f)

  private fun inflate(json: String): GLXFInfo {
    val file = File(activity.filesDir, "rules.glxf").apply { writeText(json) }
    val result = CompletableFuture<GLXFInfo>()
    CoroutineScope(Dispatchers.Main).launch {
      // The !! turns a null result into a NullPointerException. That error and any exception from
      // inflateGLXF complete the future exceptionally instead of escaping the coroutine.
      runCatching { activity.glXFManager.inflateGLXF(Uri.parse("file://$file"))!! }
          .fold({ result.complete(it) }, { result.completeExceptionally(it) })
    }
    // Allows up to 10 s of real time. Each pass advances the main looper clock by 10 ms so posted
    // work can run, then sleeps 2 ms so work on other threads can progress.
    val deadline = System.currentTimeMillis() + 10_000
    while (!result.isDone && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
    }
    // If the deadline passed first, this throws TimeoutException. An exceptional completion comes
    // out as ExecutionException, which the rejection test expects.
    return result.get(1, TimeUnit.SECONDS)
  }

  /**
   * The smallest GLXF document the tests use: one asset version and the given node text placed
   * inside the nodes array.
   */
  private fun scene(node: String) = """{"asset":{"version":"1"},"nodes":[$node]}"""

  @Test
  fun glxfMatrixNodeIsDecomposedAndMirrored() {
    // The matrix is column-major, as in glTF: the diagonal 2s scale every axis by 2, and the last
    // column holds translation (1,2,3). The test expects x negated to (-1,2,3) and a uniform Scale
    // of 2.
    val info = inflate(scene("""{"name":"m","matrix":[2,0,0,0, 0,2,0,0, 0,0,2,0, 1,2,3,1]}"""))
    val e = info.getNodeByName("m").entity
    assertNear(Vector3(-1f, 2f, 3f), e.getComponent<Transform>().transform.t)
    assertEquals(Vector3(2f), e.getComponent<Scale>().scale)
  }

  @Test
  fun glxfRejectsMatrixWithTrsAndMistypedAttributes() {
    // A node that gives both a matrix and a translation must fail the inflation.
    assertThrows(ExecutionException::class.java) {
      inflate(scene("""{"name":"m","matrix":[1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1],"translation":[1,0,0]}"""))
    }
    // isVisible is declared with type Float, which must also fail the inflation rather than be
    // coerced.
    assertThrows(ExecutionException::class.java) {
      inflate(scene("""{"name":"v","extras":{"meta_spatial":{"components":{"com.meta.spatial.toolkit.Visible":
        {"isVisible":{"type":"Float","keyString":"isVisible","value":1.0}}}}}}"""))
    }
  }

  @Test
  @Suppress("DEPRECATION")
  fun xmlSceneTagsFindTheToolkitLoaders() {
    // After setInput the parser sits at START_DOCUMENT. next() moves it onto the Root start tag
    // before RootLoader reads it.
    val xml = Xml.newPullParser().apply {
      setInput(StringReader("""<Root><Entity id="#900"><Named name="door"/><com.meta.spatial.toolkit.Visible isVisible="false"/></Entity></Root>"""))
      next()
    }
    // A text parser stands in for a compiled layout.
    val parser = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, m, a ->
      xml.javaClass.getMethod(m.name, *m.parameterTypes).invoke(xml, *a.orEmpty())
    } as XmlResourceParser
    val dm = EntityContext.getDataModel()!!
    // The test expects "#900" to become entity id 900, with the Named tag and the fully qualified
    // Visible tag turned into components on it.
    RootLoader().parse(LoaderContext(), dm, parser)
    // createUniqueEntity(900) is used here to reach the entity that parse filled in for that id.
    assertEquals("door", dm.createUniqueEntity(900).getComponent<Named>().name)
    assertFalse(dm.createUniqueEntity(900).getComponent<Visible>().isVisible)
  }

  @Test
  fun clampYAngleKeepsLengthAndHeading() {
    // (0,1,1) points 45 degrees up with length √2. Clamped to 30 degrees, y = √2·sin 30° = 0.7071
    // and z = √2·cos 30° = 1.2247, so the length and the heading along z are unchanged.
    val clamped = clampYAngle(Vector3(0f, 1f, 1f), -90f, 30f)
    assertNear(Vector3(0f, 0.70710677f, 1.2247449f), clamped)
    assertEquals(Vector3(0f, 1f, 1f).length(), clamped.length(), 1e-5f)
    // A zero vector has no direction to clamp and must come back as zero.
    assertEquals(Vector3(0f), clampYAngle(Vector3(0f), -10f, 10f))
  }

  @Test
  fun resetFollowableAimsOffsetAtFollowerWithinAngles() {
    val target = Entity.create(Transform())
    val follower =
        Entity.create(Transform(Pose(Vector3(0f, 3f, 3f))), Followable(target, Pose(Vector3(0f, 0f, 2f)), maxAngle = 0f))
    resetFollowable(follower, isActive = false)
    val f = follower.getComponent<Followable>()
    assertFalse(f.active)
    // The follower is 45 degrees up; the offset keeps its length 2 but is pulled down to 0 degrees.
    assertNear(Vector3(0f, 0f, 2f), f.offset.t)
  }

  @Test
  fun transformParentComposesAndReparentingKeepsWorldPose() {
    // The parent sits at (1,0,0) and is turned 90 degrees about y. That turn carries the child's
    // local (0,0,1) onto (1,0,0), so the child's world position is (1,0,0) + (1,0,0) = (2,0,0).
    val parent = Entity.create(Transform(Pose(Vector3(1f, 0f, 0f), Quaternion(0f, 90f, 0f))))
    val child = Entity.create(Transform(Pose(Vector3(0f, 0f, 1f))), TransformParent(parent))
    val world = getAbsoluteTransform(child)
    assertNear(Vector3(2f, 0f, 0f), world.t)
    val other = Entity.create(Transform(Pose(Vector3(0f, 5f, 0f))))
    // The second assert requires the child's world position to survive the change of parent; only
    // its TransformParent entity may change.
    reparentChildInWorldCoordinates(other, child)
    assertEquals(other, child.getComponent<TransformParent>().entity)
    assertNear(world.t, getAbsoluteTransform(child).t)
  }

  @Test
  fun dslUpdateWritesBackAndWithOnlyReads() {
    val e = Entity.create(Scale(1f))
    // update must store the edited copy back on the entity.
    e.update<Scale> { scale = Vector3(3f) }
    assertEquals(Vector3(3f), e.getComponent<Scale>().scale)
    // with edits a copy that is not written back, so Scale stays 3.
    e.with<Scale> { scale = Vector3(5f) }
    assertEquals(Vector3(3f), e.getComponent<Scale>().scale)
    assertEquals(3f, e.with<Scale, Float> { scale.x }, 0f)
    // The entity has no Visible: updateIfPresent reports false, withOrNull gives null, and update
    // throws.
    assertFalse(e.updateIfPresent<Visible> { isVisible = false })
    assertNull(e.withOrNull<Visible, Boolean> { isVisible })
    assertThrows(RuntimeException::class.java) { e.update<Visible> {} }
  }
}
