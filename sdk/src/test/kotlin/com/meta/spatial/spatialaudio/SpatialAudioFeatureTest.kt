/*
 * Runs SpatialAudioFeature inside an AppSystemActivity and reads back, through SpatialAudioStore,
 * what it hands to the audio engine. setUp maps component ids 1, 2 and 3 to engine sessions 10, 20
 * and 30. Tests then create entities with AudioSessionId and Transform and run single frames by
 * hand. Afterwards they check which sessions were registered with which type value, and what
 * position or orientation values each session carries. Two tests call AudioSessionManagerSystem's
 * geometry helpers directly, without a frame.
 */
package com.meta.spatial.spatialaudio

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector3
import com.meta.spatial.stubs.engine.SpatialAudioStore
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Transform
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SpatialAudioFeatureTest {
  class TestActivity : AppSystemActivity() {
    val audio = SpatialAudioFeature()

    override fun registerFeatures(): List<SpatialFeature> = listOf(audio)
  }

  private lateinit var controller: ActivityController<TestActivity>
  private lateinit var activity: TestActivity

  @Before
  fun setUp() {
    // Frames run only when a test asks for one (activity.onSceneTick()).
    ShadowChoreographer.setPaused(true)
    controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    activity = controller.get()
    // The first number is the id used in AudioSessionId components; the second is the session the
    // store is keyed by, as the expected maps below show.
    activity.audio.registerAudioSessionId(1, 10)
    activity.audio.registerAudioSessionId(2, 20)
    activity.audio.registerAudioSessionId(3, 30)
  }

  @After
  fun tearDown() {
    controller.pause().stop().destroy()
  }

  private fun frame() = activity.onSceneTick()

  /**
   * Compares a session's latest values within 1e-4, since they come from float math.
   */
  private fun assertValues(expected: List<Float>, sessionId: Int) =
      assertArrayEquals(expected.toFloatArray(), SpatialAudioStore.values[sessionId], 1e-4f)

  @Test
  fun sessionsAreRegisteredAndPositionedEachFrame() {
    val mono = Entity.create(AudioSessionId(1, AudioType.MONO), Transform(Pose(Vector3(1f, 2f, 3f))))
    Entity.create(AudioSessionId(2, AudioType.STEREO), Transform(Pose(Vector3(0f, 0f, -2f))))
    val q = Quaternion(0f, 90f, 0f)
    Entity.create(
        AudioSessionId(3, AudioType.SOUNDFIELD),
        SoundfieldOrientation(SoundfieldOrientationType.ORIENTATION_ONLY),
        Transform(Pose(Vector3(0f, 0f, -1f), q)))
    frame()
    // Keyed by the registered sessions 10, 20 and 30 rather than the component ids; each value
    // stands for that entity's AudioType.
    assertEquals(mapOf(10 to 0, 20 to 1, 30 to 40000), SpatialAudioStore.sessions)
    assertValues(listOf(1f, 2f, 3f), 10)
    // Without AudioSessionStereoOffsets the channels sit 1 m left and right of the emitter.
    assertValues(listOf(-1f, 0f, -2f, 1f, 0f, -2f), 20)
    // The soundfield's values are its rotation in w, x, y, z order; in ORIENTATION_ONLY mode no
    // position is included.
    assertValues(listOf(q.w, q.x, q.y, q.z), 30)

    mono.setComponent(Transform(Pose(Vector3(0f, 1f, 0f))))
    // Values are recomputed each frame from the current Transform.
    frame()
    assertValues(listOf(0f, 1f, 0f), 10)
  }

  @Test
  fun changingTheTypeRegistersTheSessionAgain() {
    val e = Entity.create(AudioSessionId(1, AudioType.MONO), Transform())
    frame()
    e.setComponent(AudioSessionId(1, AudioType.AMBISONIC_ORDER_2))
    frame()
    // Re-registering replaces the entry: session 10 now maps to the new type's value 2 instead of
    // gaining a second entry.
    assertEquals(mapOf(10 to 2), SpatialAudioStore.sessions)
  }

  @Test
  fun unregisteredSessionIdFailsTheFrame() {
    Entity.create(AudioSessionId(99, AudioType.MONO), Transform())
    // Id 99 was never registered, so the frame throws instead of skipping the entity.
    assertThrows(IllegalArgumentException::class.java) { frame() }
  }

  @Test
  fun stereoOffsetsFollowTheirMode() {
    val system = AudioSessionManagerSystem()
    val emitter = Pose(Vector3(0f, 0f, -2f), Quaternion(0f, 90f, 0f))
    val local =
        Entity.create(AudioSessionStereoOffsets(Vector3(-0.5f, 0f, 0f), Vector3(0.5f, 0f, 0f)))
    // By default the offsets are local: each is rotated by the emitter's rotation and added to its
    // position.
    val (l, r) = system.calculateStereoObjectWorldPositions(local, emitter)
    assertEquals(emitter.t + emitter.q * Vector3(-0.5f, 0f, 0f), l)
    assertEquals(emitter.t + emitter.q * Vector3(0.5f, 0f, 0f), r)
    val world =
        Entity.create(
            AudioSessionStereoOffsets(Vector3(4f), Vector3(5f), StereoOffsetMode.WORLD_SPACE))
    // In WORLD_SPACE mode the offsets come back unchanged and the emitter pose is ignored.
    assertEquals(Pair(Vector3(4f), Vector3(5f)), system.calculateStereoObjectWorldPositions(world, emitter))
  }

  @Test
  fun soundfieldYLockedTurnsOnlyAboutY() {
    val q =
        AudioSessionManagerSystem()
            .calculateSoundfieldOrientation(
                SoundfieldOrientationType.POSITION_Y_LOCKED, Pose(Vector3(1f, 5f, 0f)))
    // Zero x and z components leave only a rotation about the Y axis.
    assertEquals(0f, q.x, 1e-5f)
    assertEquals(0f, q.z, 1e-5f)
  }
}
