/*
 * Tests MRUKFeature against the room.json fixture, which setUp loads into one room before each
 * test. The tests cover anchor entities and their lists, a save and load round trip, removal on
 * reload, point-in-room checks, raycasts, procedural meshes and colliders, wall texture
 * coordinates, plane boundaries, and device loading with no data. The activity registers physics
 * and MRUK. Choreographer is paused, so frames run only on onSceneTick. A scene listener records
 * each callback as a string, so tests can check the order of callbacks.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.physics.Physics
import com.meta.spatial.physics.PhysicsFeature
import com.meta.spatial.physics.PhysicsState
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Material
import com.meta.spatial.toolkit.Mesh
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.TransformParent
import java.util.UUID
import java.util.concurrent.TimeUnit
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

@RunWith(RobolectricTestRunner::class)
class MRUKFeatureTest {
  class TestActivity : AppSystemActivity() {
    /**
     * The lazy delegate gives registerFeatures and the test the same instance.
     */
    val mruk by lazy { MRUKFeature(this, systemManager) }

    override fun registerFeatures(): List<SpatialFeature> = listOf(PhysicsFeature(spatial), mruk)
  }

  private lateinit var controller: ActivityController<TestActivity>
  private lateinit var activity: TestActivity
  private lateinit var mruk: MRUKFeature
  /**
   * Read from a classpath resource next to this class; !! fails at once if the file is missing.
   */
  private val json = javaClass.getResource("room.json")!!.readText()
  private val events = mutableListOf<String>()

  /**
   * Writes n as the last 12 hex digits, so uuid(21) ends in 15; this is why the removal regex
   * matches "0+15".
   */
  private fun uuid(n: Int) = UUID.fromString("00000000-0000-0000-0000-%012x".format(n))

  /**
   * first throws if no anchor in the room has that uuid.
   */
  private fun anchor(room: MRUKRoom, n: Int) =
      room.anchors.first { it.getComponent<MRUKAnchor>().uuid == uuid(n) }

  /**
   * Passes when the two points are less than 1 mm apart, and prints both otherwise.
   */
  private fun assertNear(expected: Vector3, actual: Vector3) =
      assertTrue("$expected != $actual", (expected - actual).length() < 1e-3f)

  @Before
  fun setUp() {
    // Frames run only when a test asks for one (activity.onSceneTick()).
    ShadowChoreographer.setPaused(true)
    controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    activity = controller.get()
    mruk = activity.mruk
    mruk.addSceneEventListener(
        object : MRUKSceneEventListener {
          override fun onRoomAdded(room: MRUKRoom) {
            events += "room+"
          }

          override fun onRoomRemoved(room: MRUKRoom) {
            events += "room-"
          }

          override fun onAnchorAdded(room: MRUKRoom, anchor: Entity) {
            events += "anchor+"
          }
        })
    mruk.loadSceneFromJsonString(json, true)
  }

  @After
  fun tearDown() {
    controller.pause().stop().destroy()
  }

  @Test
  fun jsonSceneBecomesRoomWithAnchorEntities() {
    // The eight anchor callbacks all arrive before the room callback.
    assertEquals(List(8) { "anchor+" } + "room+", events)
    val room = mruk.rooms.single()
    assertEquals(uuid(1), room.anchor.uuid)
    assertEquals(8, room.anchors.size)
    // The walls are anchors 18 to 21, in that order.
    assertEquals((18..21).map { anchor(room, it) }, room.walls)
    assertEquals(listOf(anchor(room, 16)), room.floors)
    assertEquals(listOf(anchor(room, 17)), room.ceilings)
    // The bounds span 4 × 2.5 × 3, from (−2, 0, −1.5) to (2, 2.5, 1.5).
    assertNear(Vector3(-2f, 0f, -1.5f), room.roomBounds.min)
    assertNear(Vector3(2f, 2.5f, 1.5f), room.roomBounds.max)
    val table = anchor(room, 23)
    assertNear(Vector3(0f, 0.75f, -1f), table.getComponent<Transform>().transform.t)
    assertNear(Vector3(1f, 0.6f, 0.75f), table.getComponent<MRUKVolume>().size)
    assertEquals(listOf(MRUKLabel.TABLE), table.getComponent<MRUKAnchor>().labelsAsList)
    // Furniture stands on the floor; the door frame hangs on the wall it is in.
    assertEquals(anchor(room, 16), table.getComponent<MRUKAnchor>().parentAnchor)
    assertEquals(anchor(room, 18), anchor(room, 22).getComponent<MRUKAnchor>().parentAnchor)
    assertEquals(room, mruk.currentRoom)
  }

  @Test
  fun savedSceneLoadsBackToTheSameRoom() {
    val saved = mruk.saveSceneToJsonString()
    mruk.clearRooms()
    assertTrue(mruk.rooms.isEmpty())
    // Clearing fires onRoomRemoved.
    assertEquals("room-", events.last())
    mruk.loadSceneFromJsonString(saved, true)
    val room = mruk.rooms.single()
    assertEquals(8, room.anchors.size)
    assertNear(Vector3(2f, 2.5f, 1.5f), room.roomBounds.max)
  }

  @Test
  fun removedAnchorLeavesAllRoomLists() {
    val room = mruk.rooms.single()
    val wall = anchor(room, 21)
    // The non-greedy pattern removes the JSON object whose UUID ends in 15 (anchor 21), up to its
    // closing "]]},"; DOT_MATCHES_ALL lets it span lines.
    val withoutEastWall = json.replace(Regex("""\{"UUID":"0+15".*?]]},""", RegexOption.DOT_MATCHES_ALL), "")
    mruk.loadSceneFromJsonString(withoutEastWall, true)
    // The room fetched before the reload is asserted on, and it drops to 3 walls, so the reload
    // updates that room object in place.
    assertFalse(room.anchors.contains(wall))
    assertFalse(room.walls.contains(wall))
    assertEquals(3, room.walls.size)
  }

  @Test
  fun pointInRoomAndRoomRaycasts() {
    val room = mruk.rooms.single()
    assertTrue(room.isPositionInRoom(Vector3(1f, 1f, 1f)))
    assertFalse(room.isPositionInRoom(Vector3(3f, 1f, 0f)))
    // A point above the 2.5 ceiling is outside; the next call, with false, reports it as inside.
    assertFalse(room.isPositionInRoom(Vector3(0f, 3f, 0f)))
    assertTrue(room.isPositionInRoom(Vector3(0f, 3f, 0f), false))

    // A ray going down from y = 1 hits the floor (16) after 1 m, with the normal pointing up.
    val down = mruk.raycastRoom(uuid(1), Vector3(0.5f, 1f, 0.5f), Vector3(0f, -1f, 0f), 10f, SurfaceType.PLANE)!!
    assertEquals(uuid(16), down.sceneAnchorUuid)
    assertEquals(1f, down.hitDistance, 1e-4f)
    assertNear(Vector3(0f, 1f, 0f), down.hitNormal)
    val ahead = mruk.raycastRoomAll(uuid(1), Vector3(0f, 0.5f, 0f), Vector3(0f, 0f, -1f), 10f, SurfaceType.ALL)
    // The table (23) is hit first, at 0.7. The wall 18 and the door 22 follow, compared as a set,
    // so their order is not checked.
    assertEquals(listOf(uuid(23)), ahead.take(1).map { it.sceneAnchorUuid })
    assertEquals(0.7f, ahead[0].hitDistance, 1e-4f)
    assertEquals(setOf(uuid(18), uuid(22)), ahead.drop(1).map { it.sceneAnchorUuid }.toSet())
    assertEquals(1, mruk.raycastRoomAll(uuid(1), Vector3(0f, 0.5f, 0f), Vector3(0f, 0f, -1f), 10f, SurfaceType.VOLUME).size)
    // Limiting the distance to 0.5, short of the table's 0.7, returns null.
    assertNull(mruk.raycastRoom(uuid(1), Vector3(0f, 0.5f, 0f), Vector3(0f, 0f, -1f), 0.5f, SurfaceType.ALL))
  }

  @Test
  fun proceduralMeshesAndCollidersFollowAnchors() {
    val room = mruk.rooms.single()
    val procMesh =
        AnchorProceduralMesh(
            mruk,
            mapOf(
                MRUKLabel.FLOOR to AnchorProceduralMeshConfig(Material(), true),
                MRUKLabel.WALL_FACE to AnchorProceduralMeshConfig(Material(), false),
                MRUKLabel.TABLE to AnchorProceduralMeshConfig(null as Material?, true)),
            spawnMode = MRUKSpawnMode.NONE)
    val spawned = procMesh.spawnMeshes(room)
    // Six entities: one floor, four walls and one table.
    assertEquals(6, spawned.size)
    val table = spawned.single { it.physics?.getComponent<TransformParent>()?.entity == anchor(room, 23) }
    // The table's config has a null material, so only a collider is spawned, with no mesh.
    assertNull(table.mesh)
    val collider = table.physics!!.getComponent<Physics>()
    assertEquals(PhysicsState.KINEMATIC, collider.state)
    // The expected dimensions (0.5, 0.3, 0.375) are half of the table's size (1, 0.6, 0.75).
    assertNear(Vector3(0.5f, 0.3f, 0.375f), collider.dimensions)
    val wallMeshes = spawned.mapNotNull { it.mesh }.filter { it.getComponent<TransformParent>().entity in room.walls }
    assertEquals(4, wallMeshes.size)
    assertEquals("mesh://anchorprocmesh", wallMeshes[0].getComponent<Mesh>().mesh.toString())
    // Meshes are built for every spawned entity, the door cut out of its wall.
    activity.onSceneTick()
    for (e in spawned.mapNotNull { it.mesh }) {
      // After one tick, each mesh's scene object is a future; get waits up to 5 s for each one to
      // be built.
      activity.systemManager.findSystem<SceneObjectSystem>().getSceneObject(e)!!.get(5, TimeUnit.SECONDS)
    }
    procMesh.destroy()
  }

  @Test
  fun wallTexturesContinueAroundTheRoomAndKeyWallIsWidest() {
    val room = mruk.rooms.single()
    val spawned =
        AnchorProceduralMesh(
                mruk,
                mapOf(MRUKLabel.WALL_FACE to AnchorProceduralMeshConfig(Material(), false)),
                spawnMode = MRUKSpawnMode.NONE,
                wallTexCoordModeU = MRUKWallTexCoordModeU.METRIC)
            .spawnMeshes(room)
    // With METRIC U, each wall begins where the one before it ends.
    val uvs = spawned.map { it.mesh!!.getComponent<AnchorProcMeshInfo>() }.sortedBy { it.planeUvOffset.x }
    for (i in 1 until uvs.size) {
      assertEquals(uvs[i - 1].planeUvOffset.x + uvs[i - 1].planeUvScale.x, uvs[i].planeUvOffset.x, 1e-4f)
    }
    // The total U of 14 equals the room perimeter, 2 × (4 + 3).
    assertEquals(14f, uvs.last().planeUvOffset.x + uvs.last().planeUvScale.x, 1e-4f)
    assertEquals(anchor(room, 18), room.getKeyWall())
  }

  @Test
  fun planeBoundaryContainsOnlyInsidePoints() {
    // An L shape: the notch at (1.5, 1.5) is outside.
    val l = listOf(Vector2(0f, 0f), Vector2(2f, 0f), Vector2(2f, 1f), Vector2(1f, 1f), Vector2(1f, 2f), Vector2(0f, 2f))
    // The boundary is given as index to point; boundaryAsList is expected to return the points in
    // index order.
    val plane = MRUKPlane(Vector2(0f, 0f), Vector2(2f, 2f), l.withIndex().associateTo(HashMap()) { it.index to it.value })
    assertEquals(l, plane.boundaryAsList)
    assertTrue(plane.isPositionInBoundary(Vector2(0.5f, 1.5f)))
    assertFalse(plane.isPositionInBoundary(Vector2(1.5f, 1.5f)))
    assertFalse(plane.isPositionInBoundary(Vector2(-0.1f, 0.5f)))
  }

  @Test
  fun deviceWithoutSceneDataReportsNoRooms() {
    mruk.clearRooms()
    // After clearRooms, device loading resolves to ERROR_NO_ROOMS_FOUND and adds no rooms.
    assertEquals(MRUKLoadDeviceResult.ERROR_NO_ROOMS_FOUND, mruk.loadSceneFromDevice().get(5, TimeUnit.SECONDS))
    assertTrue(mruk.rooms.isEmpty())
  }
}
