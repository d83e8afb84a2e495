package com.meta.spatial.mruk

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.mruk.AnchorData
import com.meta.spatial.mruk.AnchorProceduralMesh
import com.meta.spatial.mruk.MRUKAnchor
import com.meta.spatial.mruk.MRUKHit
import com.meta.spatial.mruk.MRUKLabel
import com.meta.spatial.mruk.MRUKLoadDeviceResult
import com.meta.spatial.mruk.MRUKMesh
import com.meta.spatial.mruk.MRUKNative
import com.meta.spatial.mruk.MRUKPlane
import com.meta.spatial.mruk.MRUKRaycastHit
import com.meta.spatial.mruk.MRUKRoom
import com.meta.spatial.mruk.MRUKSceneEventListener
import com.meta.spatial.mruk.MRUKVolume
import com.meta.spatial.mruk.PlaneBoundsData
import com.meta.spatial.mruk.SurfaceType
import com.meta.spatial.mruk.TransformData
import com.meta.spatial.mruk.VolumeBoundsData
import com.meta.spatial.mruk.destroyWithChildren
import com.meta.spatial.runtime.Anchor
import com.meta.spatial.toolkit.MeshCreationSystem
import com.meta.spatial.toolkit.PlayerBodyAttachmentSystem
import com.meta.spatial.toolkit.Transform
import java.util.UUID
import java.util.concurrent.CompletableFuture

/**
 * The MR Utility Kit feature: keeps the rooms and anchors of the scene (loaded from the device or
 * from JSON) as entities, tells [MRUKSceneEventListener]s about changes and answers room queries.
 */
class MRUKFeature(private val context: Context, val systemManager: SystemManager) :
    SpatialFeature {
  val rooms = mutableListOf<MRUKRoom>()

  private val sceneEventListeners: MutableList<MRUKSceneEventListener> = mutableListOf()

  private var lastCurrentRoom: MRUKRoom? = null

  private val trackableEntityManager = TrackableEntityManager()

  override fun componentsToRegister(): List<ComponentRegistration> = ComponentRegistrations.all()

  override fun systemsToRegister(): List<SystemBase> = listOf(MRUKSystem())

  override fun onCreate(savedInstanceState: Bundle?) {
    create()
    trackableEntityManager.create()
    AnchorProceduralMesh.registerMeshCreator(
        context, systemManager.findSystem<MeshCreationSystem>().meshManager, this)
  }

  override fun onDestroy() {
    trackableEntityManager.destroy()
    destroy()
  }

  private fun create() {

    // The room is registered here, before its anchors arrive, so the anchor callbacks can find it
    // through findRoom.
    MRUKNative.setOnAddRoomListener { nativeRoom ->
      val room = MRUKRoom(Anchor(nativeRoom.handle, nativeRoom.uuid))
      room.create()
      room.updateRoomProperties(nativeRoom)
      rooms.add(room)
    }

    // This runs once the room's anchors have been added. Bounds and hierarchy need all of them, so
    // listeners are told only after both are computed.
    MRUKNative.setOnRoomAddedListener { nativeRoom ->
      val room = requireNotNull(findRoom(nativeRoom.uuid))
      computeRoomBounds(room)
      computeAnchorHierarchy(room)
      executeOnRoomAddedListeners(room)
    }

    MRUKNative.setOnRoomUpdatedListener {
        oldRoomUuid: UUID,
        nativeRoom: MRUKNative.Room,
        significantChange: Boolean ->
      val room = requireNotNull(findRoom(oldRoomUuid))
      room.updateRoomProperties(nativeRoom)
      if (significantChange) {
        computeRoomBounds(room)
        computeAnchorHierarchy(room)

        executeOnRoomUpdatedListeners(room)
      }
    }

    MRUKNative.setOnRoomRemovedListener { nativeRoom ->
      val room = requireNotNull(findRoom(nativeRoom.uuid))
      // Clearing currentRoom first keeps getCurrentRoom from handing out a destroyed room.
      if (lastCurrentRoom == room) {
        lastCurrentRoom = null
      }
      room.destroy()
      rooms.remove(room)
      // Listeners run after the room is destroyed and taken out of rooms.
      executeOnRoomRemovedListeners(room)
    }

    MRUKNative.setOnAnchorRemovedListener { nativeAnchor ->
      val room = requireNotNull(findRoom(nativeAnchor.roomUuid))
      val anchor = requireNotNull(findAnchorFromNativeAnchor(room, nativeAnchor))
      // Listeners run before the entity is destroyed, so they can still read its components.
      executeOnAnchorRemovedListeners(room, anchor)
      anchor.destroyWithChildren()
      room.anchors.removeIf(PredicateAdapter(AnchorIdMatcher1(anchor) as (Any?) -> Boolean))
      room.walls.removeIf(PredicateAdapter(AnchorIdMatcher2(anchor) as (Any?) -> Boolean))
      room.floors.removeIf(PredicateAdapter(AnchorIdMatcher3(anchor) as (Any?) -> Boolean))
      room.ceilings.removeIf(PredicateAdapter(AnchorIdMatcher4(anchor) as (Any?) -> Boolean))
    }

    MRUKNative.setOnAnchorUpdatedListener { nativeAnchor, significantChange ->
      val room = requireNotNull(findRoom(nativeAnchor.roomUuid))
      // Anchor data is refreshed on every update. Listeners hear only of significant changes.
      updateAnchor(nativeAnchor)
      if (significantChange) {
        executeOnAnchorUpdatedListeners(
            room, requireNotNull(findAnchorFromNativeAnchor(room, nativeAnchor)))
      }
    }

    MRUKNative.setOnAnchorAddedListener { nativeAnchor ->
      val anchor = addAnchor(nativeAnchor)
      val room = requireNotNull(findRoom(nativeAnchor.roomUuid))
      executeOnAnchorAddedListeners(room, anchor)
    }

    // The listeners are registered before the store is created, so store events reach them.
    MRUKNative.anchorStoreCreate(systemManager.scene.handle)
  }

  private fun destroy() {
    MRUKNative.anchorStoreDestroy()
    // entityToSceneMaterial is shared at the class level, so it is cleared along with the store.
    AnchorProceduralMesh.getEntityToSceneMaterial().clear()
  }

  fun findRoom(roomUuid: UUID): MRUKRoom? {
    for (room in rooms) {
      if (room.anchor.uuid == roomUuid) {
        return room
      }
    }
    return null
  }

  fun loadSceneFromJsonString(jsonString: String, removeMissingRooms: Boolean) {
    Log.i("MRUK", "Load JSON String: $jsonString")
    MRUKNative.anchorStoreLoadSceneFromJson(jsonString, removeMissingRooms)
  }

  fun saveSceneToJsonString(): String {
    return MRUKNative.anchorStoreSaveSceneToJson()
  }

  fun loadSceneFromDevice(
      requestSceneCaptureIfNoDataFound: Boolean = true,
      removeMissingRooms: Boolean = true,
      sceneModel: SceneModel = SceneModel.V2_FALLBACK_V1,
  ): CompletableFuture<MRUKLoadDeviceResult> {
    // Capture the scene and discover again when no room could be loaded
    return MRUKNative.startDiscovery(removeMissingRooms, convertSceneModelToNative(sceneModel))
        .thenCompose(
            SceneCaptureRequester(
                requestSceneCaptureIfNoDataFound, this, removeMissingRooms, sceneModel))
        .thenApply(LoadDeviceSuccess)
        .exceptionally(LoadDeviceError)
  }

  internal fun convertSceneModelToNative(sceneModel: SceneModel): MRUKNativeSceneModel =
      MRUKNativeSceneModel.valueOf(sceneModel.name)

  /** Starts tracking the given kinds of trackables; their entities appear as they are found. */
  fun configureTrackers(trackers: Set<Tracker>): CompletableFuture<MRUKStartTrackerResult> {
    val types =
        trackers.map {
          when (it) {
            Tracker.Keyboard -> MRUKNativeTrackableType.KEYBOARD
            Tracker.QrCode -> MRUKNativeTrackableType.QRCODE
          }
        }
    return MRUKNative.configureTrackers(types.map { it.code }.toIntArray())
        .thenApply(ConfigureTrackersSuccess)
        .exceptionally(ConfigureTrackersError)
  }

  fun requestSceneCapture(): CompletableFuture<Unit> {
    return systemManager.scene.requestSceneCapture()
  }

  fun addSceneEventListener(listener: MRUKSceneEventListener) {
    sceneEventListeners.add(listener)
  }

  fun removeSceneEventListener(listener: MRUKSceneEventListener) {
    sceneEventListeners.remove(listener)
  }

  fun createEnvironmentRaycaster(): CompletableFuture<Void> {
    return MRUKNative.environmentRaycasterCreate()
  }

  fun destroyEnvironmentRaycaster() {
    MRUKNative.environmentRaycasterDestroy()
  }

  fun raycastEnvironment(
      origin: Vector3,
      direction: Vector3,
      maxDistance: Float = Float.MAX_VALUE,
  ): MRUKRaycastHit {
    return MRUKNative.environmentRaycasterRaycast(
        origin.x,
        origin.y,
        origin.z,
        direction.x,
        direction.y,
        direction.z,
        maxDistance)
  }

  private fun updateAnchor(room: MRUKRoom, anchor: Entity, anchorData: AnchorData) {
    val pose =
        Pose(
            anchorData.transform.translation,
            Quaternion(
                anchorData.transform.rotation.x,
                anchorData.transform.rotation.y,
                anchorData.transform.rotation.z))

    anchor.setComponent(Transform(pose))
    anchor.setComponent(
        MRUKAnchor(
            room.anchor.uuid,
            anchorData.anchor.uuid,
            anchorData.anchor.handle,
            anchorData.semanticClassifications.map { MRUKLabel.valueOf(it) }))

    anchorData.planeBounds?.let {
      val min = it.min
      val max = it.max
      anchor.setComponent(
          MRUKPlane(
              min,
              max,
              requireNotNull(anchorData.planeBoundary2D)
                  .mapIndexed { index, vec -> Pair(index, vec) }
                  .toMap(HashMap())))
    }

    anchorData.volumeBounds?.let {
      val min = it.min
      val max = it.max
      anchor.setComponent(MRUKVolume(min, max))
    }

    val globalMesh = anchorData.globalMesh
    // room.globalMesh is replaced only by an anchor labelled GLOBAL_MESH that carries mesh data.
    // Otherwise the previous mesh stays.
    if (anchorData.semanticClassifications.contains("GLOBAL_MESH")) {
      if (globalMesh != null) {
        val positions = globalMesh.positions
        val indices = globalMesh.indices
        room.globalMesh = MRUKMesh(positions, generateNormals(positions, indices), indices)
      }
    }
  }

  // Very simple implementation of face normal computation
  // Does not account for degenerated or badly oriented faces
  private fun generateNormals(positions: FloatArray, indices: IntArray): FloatArray {
    // positions holds flat x,y,z triples and indices holds triangles, three entries each. The
    // output has one normal per vertex in the same layout.
    val normals = FloatArray(positions.size)

    for (face in indices.indices step 3) {
      val i0 = indices[face + 0]
      val i1 = indices[face + 1]
      val i2 = indices[face + 2]
      val v0 = Vector3(positions[i0 * 3 + 0], positions[i0 * 3 + 1], positions[i0 * 3 + 2])
      val v1 = Vector3(positions[i1 * 3 + 0], positions[i1 * 3 + 1], positions[i1 * 3 + 2])
      val v2 = Vector3(positions[i2 * 3 + 0], positions[i2 * 3 + 1], positions[i2 * 3 + 2])

      // Each face normal is normalized before it is summed, so every face counts equally whatever
      // its area. For v0 (0,0,0), v1 (1,0,0) and v2 (0,1,0), the cross product of (0,1,0) and
      // (1,0,0) is (0,0,-1).
      val normal = (v2 - v0).cross(v1 - v0).normalize()
      normals[i0 * 3 + 0] += normal.x
      normals[i0 * 3 + 1] += normal.y
      normals[i0 * 3 + 2] += normal.z
      normals[i1 * 3 + 0] += normal.x
      normals[i1 * 3 + 1] += normal.y
      normals[i1 * 3 + 2] += normal.z
      normals[i2 * 3 + 0] += normal.x
      normals[i2 * 3 + 1] += normal.y
      normals[i2 * 3 + 2] += normal.z
    }

    // The summed face normals are renormalized, which gives each vertex the average direction of
    // its faces.
    for (v in normals.indices step 3) {
      val normal = Vector3(normals[v + 0], normals[v + 1], normals[v + 2]).normalize()
      normals[v + 0] = normal.x
      normals[v + 1] = normal.y
      normals[v + 2] = normal.z
    }

    return normals
  }

  private fun addToRoomAnchors(room: MRUKRoom, anchor: Entity, anchorData: AnchorData) {
    room.anchors.add(anchor)

    if (anchorData.semanticClassifications.contains("WALL_FACE")) {
      room.walls.add(anchor)
    }
    if (anchorData.semanticClassifications.contains("FLOOR")) {
      room.floors.add(anchor)
    }

    if (anchorData.semanticClassifications.contains("CEILING")) {
      room.ceilings.add(anchor)
    }
  }

  fun clearRooms() {
    // rooms[0] is passed every time. Each room is visited only if clearing it removes it from
    // rooms before the next pass, as the room-removed listener does. The final clear drops
    // anything left.
    repeat(rooms.size) { clearRoom(rooms[0]) }
    rooms.clear()
  }

  val currentRoom: MRUKRoom?
    get() {
    val headPosition =
        systemManager
            .tryFindSystem(PlayerBodyAttachmentSystem::class)
            ?.tryGetLocalPlayerAvatarBody()
            ?.head
            ?.tryGetComponent<Transform>()
            ?.transform
            ?.t

    if (headPosition != null) {
      // The first room containing the head wins. If none contains it, or the head position is
      // unavailable, the previous room is kept.
      lastCurrentRoom = rooms.firstOrNull { it.isPositionInRoom(headPosition, false) } ?: lastCurrentRoom
    }
    // When no room was ever chosen, the first room is the fallback. With no rooms this returns
    // null.
    if ((lastCurrentRoom == null) && rooms.isNotEmpty()) {
      lastCurrentRoom = rooms[0]
    }

    return lastCurrentRoom
  }

  fun raycastRoom(
      roomUuid: UUID,
      origin: Vector3,
      direction: Vector3,
      maxDistance: Float,
      surfaceType: SurfaceType,
  ): MRUKHit? {
    return MRUKNative.anchorStoreRaycastRoom(
        roomUuid, origin, direction, maxDistance, surfaceType.value)
  }

  fun raycastRoomAll(
      roomUuid: UUID,
      origin: Vector3,
      direction: Vector3,
      maxDistance: Float,
      surfaceType: SurfaceType,
  ): Array<MRUKHit> {
    return MRUKNative.anchorStoreRaycastRoomAll(
        roomUuid, origin, direction, maxDistance, surfaceType.value)
  }

  /**
   * A zero handle marks an anchor with no local handle.
   */
  private fun isAnchorLocal(anchor: Anchor) = anchor.handle != 0L

  private fun clearRoom(room: MRUKRoom) {
    MRUKNative.anchorStoreClearRoom(room.anchor.uuid)
  }

  private fun executeOnRoomAddedListeners(room: MRUKRoom) {
    for (listener in sceneEventListeners) {
      listener.onRoomAdded(room)
    }
  }

  private fun executeOnRoomUpdatedListeners(room: MRUKRoom) {
    for (listener in sceneEventListeners) {
      listener.onRoomUpdated(room)
    }
  }

  private fun executeOnRoomRemovedListeners(room: MRUKRoom) {
    for (listener in sceneEventListeners) {
      listener.onRoomRemoved(room)
    }
  }

  private fun executeOnAnchorRemovedListeners(room: MRUKRoom, anchor: Entity) {
    for (listener in sceneEventListeners) {
      listener.onAnchorRemoved(room, anchor)
    }
  }

  private fun executeOnAnchorAddedListeners(room: MRUKRoom, anchor: Entity) {
    for (listener in sceneEventListeners) {
      listener.onAnchorAdded(room, anchor)
    }
  }

  private fun executeOnAnchorUpdatedListeners(room: MRUKRoom, anchor: Entity) {
    for (listener in sceneEventListeners) {
      listener.onAnchorUpdated(room, anchor)
    }
  }
  /**
   * Helper function that add anchors to a wall if applicable and updates their hierarchy
   *
   * @param room - The room the wall anchor belongs to
   * @param wallAnchor - The anchor representing the wall
   * @param offsetTolerance - Used as tolerance for computing the hierarchy during computeHierarchy
   */
  private fun attachChildrenToWall(
      room: MRUKRoom,
      wallAnchor: Entity,
      offsetTolerance: Float,
  ) {
    val wallPose = wallAnchor.getComponent<Transform>().transform
    val wallPlane = wallAnchor.getComponent<MRUKPlane>()
    val wallPoseInverse = wallPose.inverse()

    for (anchor in room.anchors) {
      if (anchor.id == wallAnchor.id) {
        continue
      }

      // Only plane anchors can hang on a wall.
      anchor.tryGetComponent<MRUKPlane>() ?: continue
      val anchorPose = anchor.getComponent<Transform>().transform
      val mrukAnchor = anchor.getComponent<MRUKAnchor>()

      // The new poses must keep the plane normal of the anchor and the plane normal of the wall
      // aligned. If they are not, continue
      val wallRight = wallPose.right()
      val anchorRight = anchorPose.right()
      val angle = wallRight.angleBetweenDegrees(anchorRight)
      // The right vectors must lie within 5 degrees of each other, so the planes are close to
      // parallel.
      val alignsWithWall = angle < 5.0f
      if (!alignsWithWall) {
        continue
      }

      // Convert the new anchor (that should have as holder the wall) in wall space to compare its
      // position against the wall transform
      val anchorPoseWallSpace = wallPoseInverse * anchorPose
      // In wall space, z is the distance along the wall normal, since plane points lie in x,y at
      // z=0.
      val positionsAreClose = Math.abs(anchorPoseWallSpace.t.z) <= offsetTolerance
      if (!positionsAreClose) {
        continue
      }

      // Make sure the new anchor's horizontal position doesn't extend beyond the wall bounds. If it
      // does then assume the new position belongs to another wall
      val xSize = wallPlane.max.x - wallPlane.min.x
      // The wall plane is taken as centred on its origin. A 4 m wide wall accepts |x| < 2 m.
      val withinWall = Math.abs(anchorPoseWallSpace.t.x) < xSize * 0.5f
      if (!withinWall) {
        continue
      }

      // Each match overwrites any earlier parent, so the attachment that runs last wins. The error
      // is only logged.
      if (mrukAnchor.parentAnchor != Entity.nullEntity()) {
        Log.e("MRUK", "Anchor already has a parent. This may lead to a wrong hierarchy")
      }
      mrukAnchor.parentAnchor = wallAnchor
      anchor.setComponent(mrukAnchor)
    }
  }

  /**
   * Helper function that add anchors to a floor if applicable and updates their hierarchy
   *
   * @param room - The room the floor anchor belongs to
   * @param floorAnchor - The anchor representing the floor
   * @param offsetTolerance - Used as tolerance for computing the hierarchy during computeHierarchy
   */
  private fun attachChildrenToFloor(
      room: MRUKRoom,
      floorAnchor: Entity,
      offsetTolerance: Float,
  ) {
    val floorPose = floorAnchor.getComponent<Transform>().transform

    for (childAnchor in room.anchors) {
      val childTransform = childAnchor.getComponent<Transform>().transform
      val childMrukAnchor = childAnchor.getComponent<MRUKAnchor>()

      // If the current anchor has a volume as label then its component structure is not complete
      // as the hit position we are checking against belongs to the floor and not to the current
      // volume. Check out MRUKVolume for information regarding how volumes are represented
      val childVolume = childAnchor.tryGetComponent<MRUKVolume>()
      if (childVolume != null) {

        // Compute the current volume's bottom center position. Child anchor position is
        // the volume's center
        val volumeCenterBottom = childTransform.t + Vector3(0.0f, childVolume.min.z, 0.0f)
        // Verify if the volume is sitting on the floor surface
        val volumeOnFloor = volumeCenterBottom.y - floorPose.t.y <= offsetTolerance

        if (volumeOnFloor) {
          if (childMrukAnchor.parentAnchor != Entity.nullEntity()) {
            Log.e("MRUK", "Anchor already has a parent. This may lead to a wrong hierarchy")
          }
          childMrukAnchor.parentAnchor = floorAnchor
          childAnchor.setComponent(childMrukAnchor)
        }
      }
    }
  }

  /**
   * Helper function that add anchors to a volume if applicable and updates their hierarchy
   *
   * @param room - The room the volume anchor belongs to
   * @param volumeAnchor - The anchor representing the volume
   * @param offsetTolerance - Used as tolerance for computing the hierarchy during computeHierarchy
   */
  private fun attachChildrenToVolume(
      room: MRUKRoom,
      volumeAnchor: Entity,
      offsetTolerance: Float,
  ) {
    val anchorTransform = volumeAnchor.getComponent<Transform>().transform
    val anchorVolume = volumeAnchor.getComponent<MRUKVolume>()

    for (childAnchor in room.anchors) {
      if (childAnchor.id == volumeAnchor.id) {
        continue
      }

      val childAnchorVolume = childAnchor.tryGetComponent<MRUKVolume>() ?: continue

      // Compute where the bottom of the potential anchor child sits
      val childTransform = childAnchor.getComponent<Transform>().transform
      // The volume's local z extent is applied along world y here. Contact counts when the child's
      // bottom and the parent's top are within offsetTolerance.
      val childAnchorBottom = childTransform.t + Vector3(0.0f, childAnchorVolume.min.z, 0.0f)

      // Compute where the top of the parent sits
      val parentAnchorTop = anchorTransform.t + Vector3(0.0f, anchorVolume.max.z, 0.0f)
      val isOnTop = Math.abs(childAnchorBottom.y - parentAnchorTop.y) <= offsetTolerance

      if (!isOnTop) {
        continue
      }

      // Check if any of the corners of potential child anchor are inside the parent's volume bounds
      // for when they are not exactly stacked on top of each other but potentially side by side a
      // tad bit off
      var anyCornerInside = false
      // i goes 0..3 over the child's footprint corners: (min.x,min.y), (min.x,max.y),
      // (max.x,min.y), (max.x,max.y).
      for (i in 0..3) {
        // Base child corner position, without taking the volumes transforms into account
        var cornerPos =
            Vector3(
                if (i < 2) childAnchorVolume.min.x else childAnchorVolume.max.x,
                if ((i % 2) == 0) childAnchorVolume.min.y else childAnchorVolume.max.y,
                0.0f,
            )
        // Correct the child corner's world position with its own transform
        cornerPos = childTransform * cornerPos
        // Converts the result to parent space
        cornerPos = anchorTransform.inverse() * cornerPos
        // Check if the converted result is within the parent's volume bounds.
        // Fp issues have been seen at the edges hence why adding a bias
        val fpTolerance = 0.001f
        // Only the parent's x and y extents are tested. A corner up to 1 mm outside still counts
        // as inside.
        val withinVolumeBounds =
            cornerPos.x - anchorVolume.min.x + fpTolerance >= 0f &&
                anchorVolume.max.x - cornerPos.x + fpTolerance >= 0f &&
                cornerPos.y - anchorVolume.min.y + fpTolerance >= 0f &&
                anchorVolume.max.y - cornerPos.y + fpTolerance >= 0f
        if (withinVolumeBounds) {
          anyCornerInside = true
          break
        }
      }
      if (!anyCornerInside) {
        continue
      }
      val childMrukAnchor = childAnchor.getComponent<MRUKAnchor>()
      if (childMrukAnchor.parentAnchor != Entity.nullEntity() || childMrukAnchor.hasLabel(MRUKLabel.FLOOR)) {
        // this means that the furniture parsed later is on the same volume but had also been
        // parsed earlier when handling its floor parent
        // We check if parent is not null to reject invalid objects that exist on the volume without
        // a floor. We don't accept floors as children of volumes as we already handle this case by
        // test-intersecting volumes against actual floors.
        continue
      }
      childMrukAnchor.parentAnchor = volumeAnchor
      childAnchor.setComponent(childMrukAnchor)
    }
  }

  /**
   * Helper function that computes the room size
   *
   * @param room - The room to compute the size from
   */
  private fun computeRoomBounds(room: MRUKRoom) {
    // Only floors and ceilings set the bounds. Without either, the bounds stay inverted, from
    // Float.MAX_VALUE to -Float.MAX_VALUE.
    val anchors = room.floors + room.ceilings

    // Compute room size
    val roomMin =
        Vector3(
            Float.MAX_VALUE,
            Float.MAX_VALUE,
            Float.MAX_VALUE,
        )
    val roomMax =
        Vector3(
            -Float.MAX_VALUE,
            -Float.MAX_VALUE,
            -Float.MAX_VALUE,
        )

    for (anchor in anchors) {
      val mrukPlane = anchor.getComponent<MRUKPlane>()

      for (vertex in mrukPlane.boundaryAsList) {
        // Boundary points are plane-local x,y at z=0 and are moved into world space through the
        // anchor transform.
        val pos =
            anchor.getComponent<Transform>().transform * Vector3(vertex.x, vertex.y, 0.0f)

        roomMin.x = minOf(roomMin.x, pos.x)
        roomMin.y = minOf(roomMin.y, pos.y)
        roomMin.z = minOf(roomMin.z, pos.z)

        roomMax.x = maxOf(roomMax.x, pos.x)
        roomMax.y = maxOf(roomMax.y, pos.y)
        roomMax.z = maxOf(roomMax.z, pos.z)
      }
    }
    room.roomBounds = Bound3D(roomMin, roomMax)
  }

  /**
   * Helper function that computes the hierarchy between the anchors of the room, must only be
   * called when adding a room given the relationship information is only created then and it
   * requires one pass on all anchors.
   *
   * @param room - The room to compute the hierarchy on
   */
  private fun computeAnchorHierarchy(room: MRUKRoom) {
    // Parents are reset first, so recomputing after an update starts without stale links.
    for (anchor in room.anchors) {
      val mrukAnchor = anchor.getComponent<MRUKAnchor>()
      mrukAnchor.parentAnchor = Entity.nullEntity()
      anchor.setComponent(mrukAnchor)
    }

    // A cumulative error tolerance cap for positions
    // Positions such as the exact surface location for the bottom of a wall,
    // volume bottom center, etc adhere to this accuracy
    // when generating the geometry in runtime
    // Without this tolerance stacked objects would not be detected and
    // multiple objects placed next to a wall face would be incorrectly
    // defined as its children
    // Increase the value to allow for multi objects stacking with a wall
    // hit or adjust the values for each type...
    val offsetTolerance = 0.1f // 10cm

    // First pass: Compute child-parent relationships
    for (anchor in room.anchors) {
      val mrukAnchor = anchor.getComponent<MRUKAnchor>()
      val anchorVolume = anchor.tryGetComponent<MRUKVolume>()

      // An anchor labelled WALL_FACE acts only as a wall parent, even if it also has a volume.
      // FLOOR takes precedence over a volume.
      if (mrukAnchor.hasLabel(MRUKLabel.WALL_FACE)) {
        attachChildrenToWall(room, anchor, offsetTolerance)
      } else if (mrukAnchor.hasLabel(MRUKLabel.FLOOR)) {
        attachChildrenToFloor(room, anchor, offsetTolerance)
      } else if (anchorVolume != null) {
        attachChildrenToVolume(room, anchor, offsetTolerance)
      }
    }

    Log.i("MRUK", "Anchor hierarchy begin")
    for (anchor in room.anchors) {
      val mrukAnchor = anchor.getComponent<MRUKAnchor>()
      val uuid = mrukAnchor.uuid
      val labels = mrukAnchor.labelsAsList
      if (mrukAnchor.parentAnchor != Entity.nullEntity()) {
        val mrukAnchorParent = mrukAnchor.parentAnchor.getComponent<MRUKAnchor>()
        val parentUuid = mrukAnchorParent.uuid
        val parentLabels = mrukAnchorParent.labelsAsList
        Log.i("MRUK", "Anchor $uuid $labels has parent $parentUuid $parentLabels")
      } else {
        Log.i("MRUK", "Anchor $uuid $labels has no parent")
      }
    }
    Log.i("MRUK", "Anchor hierarchy end")
  }

  private fun findAnchorFromNativeAnchor(
      room: MRUKRoom,
      nativeAnchor: MRUKNative.Anchor,
  ): Entity? {
    for (anchor in room.anchors) {
      val anchorUuid = anchor.getComponent<MRUKAnchor>().uuid
      if (anchorUuid == nativeAnchor.uuid) {
        return anchor
      }
    }

    return null
  }

  private fun updateAnchor(nativeAnchor: MRUKNative.Anchor): Entity {
    val room = requireNotNull(findRoom(nativeAnchor.roomUuid))

    val anchor = requireNotNull(findAnchorFromNativeAnchor(room, nativeAnchor))

    val anchorData = anchorDataFromNativeAnchor(nativeAnchor)

    updateAnchor(room, anchor, anchorData)
    return anchor
  }

  private fun addAnchor(anchor: MRUKNative.Anchor): Entity {
    val room = requireNotNull(findRoom(anchor.roomUuid))
    // updateAnchor runs before addToRoomAnchors, so the entity has its components before it joins
    // room.anchors.
    val entity = Entity.create()

    val anchorData = anchorDataFromNativeAnchor(anchor)
    updateAnchor(room, entity, anchorData)
    addToRoomAnchors(room, entity, anchorData)
    return entity
  }

  private fun anchorDataFromNativeAnchor(nativeAnchor: MRUKNative.Anchor): AnchorData {
    val planeBoundary = nativeAnchor.planeBoundary ?: arrayOf()
    val labels = nativeAnchor.semanticLabels
    val plane = nativeAnchor.plane
    val pose = nativeAnchor.pose
    val bounds = nativeAnchor.volume?.let { Bound3D(it.min, it.max) }

    Log.i(
        "MRUK",
        "Anchor info ${nativeAnchor.uuid}, Labels: ${labels.joinToString()}, Bounds3d: $bounds, Bounds2d: $plane, Boundary: ${planeBoundary.joinToString()}, Pose: $pose",
    )

    val anchor = Anchor(nativeAnchor.handle, nativeAnchor.uuid)

    // Rotate the pose by 180 degrees around Y
    val quaternion = Quaternion(0f, 180f, 0f)
    pose.q = pose.q * quaternion

    // remap boundary points
    val envPlaneBoundary: List<Vector2> = planeBoundary.map { Vector2(-it.x, it.y) }.reversed()

    // TransformData keeps the rotation as Euler angles, and updateAnchor rebuilds a Quaternion
    // from them.
    return AnchorData(
        anchor,
        labels.toList(),
        TransformData(pose.t, pose.q.toEuler()),
        plane?.let { PlaneBoundsData(Vector2(-it.max.x, it.min.y), Vector2(-it.min.x, it.max.y)) },
        bounds?.let { VolumeBoundsData(Vector3(-it.max.x, it.min.y, -it.max.z), Vector3(-it.min.x, it.max.y, -it.min.z)) },
        envPlaneBoundary.ifEmpty { null },
        nativeAnchor.globalMesh,
    )
  }
}
