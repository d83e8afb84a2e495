/*
 * Tests PhysicsFeature inside a Robolectric activity whose world bounds are ±5. Assertions read
 * the PhysicsStore stub: gravity at init, one physics tick and one state tick per frame, bodies
 * created for local and downloaded shapes and deleted again, kinematic state while grabbed, reset
 * after leaving the bounds, collision events and density stored as mass. Choreographer is paused,
 * so frames run only through frame(). Each test creates its entities and then calls frame() before
 * asserting.
 */
package com.meta.spatial.physics

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.AssetFetcher
import com.meta.spatial.runtime.NetworkedAssetLoader
import com.meta.spatial.stubs.engine.PhysicsStore
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Grabbable
import com.meta.spatial.toolkit.Transform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class PhysicsFeatureTest {
  class TestActivity : AppSystemActivity() {
    override fun registerFeatures(): List<SpatialFeature> =
        listOf(PhysicsFeature(spatial, worldBounds = PhysicsWorldBounds(Vector3(-5f), Vector3(5f))))
  }

  private lateinit var controller: ActivityController<TestActivity>
  private lateinit var activity: TestActivity

  @Before
  fun setUp() {
    // Frames run only when a test asks for one (activity.onSceneTick()).
    ShadowChoreographer.setPaused(true)
    controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    activity = controller.get()
  }

  @After
  fun tearDown() {
    controller.pause().stop().destroy()
  }

  private fun frame() = activity.onSceneTick()

  @Test
  fun featureInitsWorldAndTicksEachFrame() {
    assertEquals(listOf(0f, -10f, 0f), PhysicsStore.gravity.toList())
    // The counters are read before the frame and compared relative to that value, so ticks from
    // earlier tests do not matter.
    val ticks = PhysicsStore.physicsTicks
    frame()
    assertEquals(ticks + 1, PhysicsStore.physicsTicks)
    assertEquals(ticks + 1, PhysicsStore.stateTicks)
  }

  @Test
  fun bodiesAreCreatedForLocalAndDownloadedShapesAndDeleted() {
    // The fake fetcher writes the file and reports success synchronously, so the downloaded body
    // exists after a single frame.
    NetworkedAssetLoader.assetFetcher = AssetFetcher { _, file, onSuccess, _ ->
      file.writeText("glb")
      onSuccess()
    }
    val local = Entity.create(Physics(shape = "sphere"), Transform())
    val remote = Entity.create(Physics(shape = "https://example.test/rock.glb"), Transform())
    frame()
    assertEquals("sphere", PhysicsStore.bodies[local.id])
    // The remote shape is stored as a path ending in .glb, not as the original URL.
    assertTrue(PhysicsStore.bodies[remote.id]!!.endsWith(".glb"))
    local.destroy()
    frame()
    // Destroying the entity removes its body on the next frame.
    assertFalse(PhysicsStore.bodies.containsKey(local.id))
  }

  @Test
  fun grabbedBodyIsKinematicUntilReleased() {
    val e = Entity.create(Physics(), Grabbable(isGrabbed = true), Transform())
    frame()
    assertEquals(PhysicsState.KINEMATIC, e.getComponent<Physics>().state)
    e.setComponent(Grabbable(isGrabbed = false))
    frame()
    assertEquals(PhysicsState.DYNAMIC, e.getComponent<Physics>().state)
  }

  @Test
  fun bodyLeavingWorldBoundsIsPutBack() {
    val e = Entity.create(Physics(), Transform(Pose(Vector3(1f, 2f, 3f))))
    // This first frame records (1, 2, 3) as the last position inside the bounds.
    frame()
    e.setComponent(Transform(Pose(Vector3(1f, -50f, 3f))))
    frame()
    // y = −50 is outside the ±5 bounds, so the body is put back at its last position inside them.
    assertEquals(Vector3(1f, 2f, 3f), e.getComponent<Transform>().transform.t)
  }

  @Test
  fun collisionReportedByEngineReachesBothEntities() {
    val a = Entity.create(Physics(), Transform())
    val b = Entity.create(Physics(), Transform())
    val heard = mutableListOf<Pair<Entity, Entity>>()
    for (e in listOf(a, b)) {
      e.registerEventListener<PhysicsCollisionCallbackEventArgs>(
          PhysicsCollisionCallbackEventArgs.EVENT_NAME) { self, args ->
            heard.add(self to args.collidedEntity)
            assertEquals(2.5f, args.impulse)
          }
    }
    // A single reported collision reaches both entities, a first and then b, each seeing the other
    // and the impulse 2.5.
    PhysicsStore.reportCollision(a.id, b.id, floatArrayOf(0f, 1f, 0f), floatArrayOf(0f, 1f, 0f), 2.5f)
    frame()
    assertEquals(listOf(a to b, b to a), heard)
  }

  @Test
  fun materialDensityIsStoredAsMassOfTheShape() {
    // A 0.5 half-extent box has volume 1; a 1 m radius sphere 4/3 pi.
    val box = Physics(shape = "box").applyMaterial(PhysicsMaterial(0.7f, 2f, FrictionObject(0.1f, 0.2f, 0.3f)))
    // Mass = density × volume = 2 × 1.
    assertEquals(2f, box.densityInternal, 1e-5f)
    assertEquals(Vector3(0.1f, 0.2f, 0.3f), box.frictionInternal)
    assertEquals(0.7f, box.restitution)
    val sphere = Physics(shape = "sphere", dimensions = Vector3(1f))
    sphere.density = 3f
    // 3 × 4/3·π = 4π.
    assertEquals(4f * Math.PI.toFloat(), sphere.densityInternal, 1e-4f)
    box.dimensions = Vector3(1f, 0.5f, 0.5f)
    // The dimensions (1, 0.5, 0.5) give a box of volume 2; the stored mass of 2 now reads back as
    // density 2/2 = 1.
    assertEquals(1f, box.density, 1e-5f)
    val glb = Physics(shape = "rock.glb").apply { density = 5f }
    // A mesh shape has no volume here, so the density is stored unchanged.
    assertEquals(5f, glb.densityInternal)
  }
}
