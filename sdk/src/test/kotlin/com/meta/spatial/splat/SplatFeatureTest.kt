/*
 * Runs SplatFeature inside an AppSystemActivity and checks, through SplatStore, what its
 * SplatSystem passes to the renderer. A load starts on a hand-run frame and finishes off the test
 * thread, then reports a SplatLoadEventArgs event on the main looper; load() pumps the looper
 * until that event arrives. Sources are files written to a temporary directory, or an asset
 * fetcher replaced by the test. The tests cover format detection from file contents, failure
 * reporting, visibility and transform updates, and per-activity system counters.
 */
package com.meta.spatial.splat

import android.net.Uri
import android.os.Looper
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector3
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Value
import com.meta.spatial.runtime.AssetFetcher
import com.meta.spatial.runtime.NetworkedAssetLoader
import com.meta.spatial.stubs.engine.SplatStore
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Visible
import java.io.File
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@OptIn(SpatialSDKExperimentalSplatAPI::class)
@RunWith(RobolectricTestRunner::class)
class SplatFeatureTest {
  class TestActivity : AppSystemActivity() {
    override fun registerFeatures(): List<SpatialFeature> =
        listOf(SplatFeature(spatialContext, systemManager))
  }

  private lateinit var controller: ActivityController<TestActivity>
  private lateinit var activity: TestActivity
  /**
   * The same directory path for every test, created if missing, so files written by one test may
   * still be there for the next.
   */
  private val dir = File(System.getProperty("java.io.tmpdir"), "splat-test").apply { mkdirs() }
  // SPZ header: magic "NGSP", version 2, reserved byte 15 zero.
  private val spzHeader = byteArrayOf(0x4E, 0x47, 0x53, 0x50, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0)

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

  /**
   * Looked up on each call, so it follows the current activity after one is replaced.
   */
  private fun system() = activity.systemManager.findSystem<SplatSystem>()

  /** Runs a frame, then waits for the load to report back on the main thread. */
  private fun load(entity: Entity): SplatLoadEventArgs {
    var result: SplatLoadEventArgs? = null
    entity.registerEventListener<SplatLoadEventArgs>(SplatLoadEventArgs.EVENT_NAME) { _, args ->
      result = args
    }
    // This frame starts the load; the result comes back later through the main looper.
    activity.onSceneTick()
    // Up to 200 rounds with a 10 ms sleep each, about two seconds of waiting, before giving up.
    repeat(200) {
      shadowOf(Looper.getMainLooper()).idle()
      // A non-local return from load as soon as the listener has fired.
      result?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("no SplatLoadComplete")
  }

  private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

  @Test
  fun fileSplatLoadsAndShows() {
    val ply = file("scene.ply", "ply\nformat binary_little_endian 1.0\n".toByteArray())
    val e = Entity.create(Splat(Uri.fromFile(ply)))
    assertTrue(load(e).success)
    // The store keeps the format as the enum's ordinal and the size as the file's byte count.
    assertEquals(SplatFormat.PLY.ordinal, SplatStore.loaded[e.id]!!.format)
    assertEquals(ply.length().toInt(), SplatStore.loaded[e.id]!!.size)
    assertEquals(true, SplatStore.visible[e.id])
  }

  @Test
  fun downloadedSplatWithoutExtensionIsSniffed() {
    // Replaces the network fetch: it writes the header bytes straight to the output file and
    // reports success without making any request.
    NetworkedAssetLoader.assetFetcher = AssetFetcher { _, out, onSuccess, _ ->
      out.writeBytes(spzHeader)
      onSuccess()
    }
    // The URI path has no extension, so the format can only come from the file's bytes.
    val e = Entity.create(Splat(Uri.parse("https://example.test/splat?id=1")))
    assertTrue(load(e).success)
    assertEquals(SplatFormat.SPZ.ordinal, SplatStore.loaded[e.id]!!.format)
  }

  @Test
  fun missingFileReportsFailureAndStaysHidden() {
    val e = Entity.create(Splat(Uri.fromFile(File(dir, "none.spz"))))
    val args = load(e)
    assertFalse(args.success)
    assertTrue(args.errorMessage!!.isNotEmpty())
    // Nothing reaches the store's loaded map on failure, and the splat is set hidden.
    assertNull(SplatStore.loaded[e.id])
    assertEquals(false, SplatStore.visible[e.id])
  }

  @Test
  fun visibilityAndTransformReachTheRenderer() {
    val e = Entity.create(Splat(Uri.fromFile(file("v.spz", spzHeader))), Visible(false))
    load(e)
    // The Visible(false) given at creation still holds after the load completes.
    assertEquals(false, SplatStore.visible[e.id])
    e.setComponent(Visible(true))
    // The next frame passes the changed Visible component to the renderer.
    activity.onSceneTick()
    assertEquals(true, SplatStore.visible[e.id])
    system().updateSplatTransform(e.id, Pose(Vector3(1f, 2f, 3f)), Vector3(2f))
    // Ten floats: translation, then rotation with w first (identity here), then scale per axis.
    assertEquals(listOf(1f, 2f, 3f, 1f, 0f, 0f, 0f, 2f, 2f, 2f), SplatStore.transforms[e.id]!!.toList())
    assertTrue(system().isSplatRendererInitialized())
  }

  @Test
  fun nextActivityCountsItsOwnSystems() {
    // Destroys the first activity and builds a fresh one before any frame has run on it.
    controller.pause().stop().destroy()
    controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    activity = controller.get()
    repeat(2) { activity.onSceneTick() }
    for (name in listOf("SplatSystem", "PanelCreationSystem", "ResetDataModelSystem")) {
      // Each system's counter under /aether/systems reads 2 after the two ticks on this activity.
      assertEquals(Value.LongValue(2), IntrospectionRegistry.read("/aether/systems/$name/execute_count"))
    }
  }

  @Test
  fun formatIsSniffedFromContents() {
    val s = system()
    // A gzip-compressed copy of the header: detection looks inside the compression and still finds
    // SPZ.
    val gz = File(dir, "g.bin").apply { GZIPOutputStream(outputStream()).use { it.write(spzHeader) } }
    assertEquals(SplatFormat.SPZ, s.detectFormatFromFileContents(gz))
    assertEquals(SplatFormat.PLY, s.detectFormatFromFileContents(file("p.bin", "ply\n".toByteArray())))
    val v4 = spzHeader.copyOf().also { it[4] = 4 }
    // The header with index 4 changed is not recognised.
    assertEquals(SplatFormat.UNKNOWN, s.detectFormatFromFileContents(file("v4.bin", v4)))
    // A missing file yields UNKNOWN instead of an exception.
    assertEquals(SplatFormat.UNKNOWN, s.detectFormatFromFileContents(File(dir, "absent.bin")))
  }
}
