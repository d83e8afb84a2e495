/*
 * Bridges Kotlin and the native MRUK library in both directions. Kotlin code stores at most one
 * listener per event through the set functions. The native side calls the matching on function,
 * which forwards its arguments to whichever listener is stored at that moment. All other members
 * are external functions that Kotlin calls directly. Integer result codes can be mapped back to
 * MRUKNativeResult values through errorCodeMap.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import java.util.UUID
import java.util.concurrent.CompletableFuture

/**
 * Maps each MRUKNativeResult code back to its enum value, built once from all values. If two
 * values shared a code, associateBy would keep the later one. A code not in the enum looks up to
 * null.
 */
internal val errorCodeMap = MRUKNativeResult.values().associateBy { it.code }

/**
 * The binding to the native MRUK library: its anchor store (rooms and anchors from the device or
 * from JSON), room queries, discovery, trackers and the environment raycaster. The native side
 * reports rooms, anchors and trackables through the on* functions, on the thread that called into
 * it, which hand them to the listeners set here.
 */
@DoNotStripNative
object MRUKNative {
  /**
   * Snapshot of a room as reported by the native side. roomMesh is null when no mesh is supplied.
   */
  class Room(val handle: Long, val uuid: UUID, val pose: Pose, val roomMesh: MRUKRoomMesh?)

  /** Pose, plane, boundary and volume are in the native anchor convention (see MRUKFeature). */
  class Anchor(
      val handle: Long,
      val uuid: UUID,
      val roomUuid: UUID,
      val pose: Pose,
      val semanticLabels: Array<String>,
      val plane: Plane?,
      val planeBoundary: Array<Vector2>?,
      val volume: Volume?,
      val globalMesh: GlobalMeshData?,
  )

  /**
   * 2D extent of a plane, given as its min and max corners.
   */
  class Plane(val min: Vector2, val max: Vector2)

  /**
   * 3D extent of a volume, given as its min and max corners.
   */
  class Volume(val min: Vector3, val max: Vector3)

  /**
   * Each event has one slot. Calling a setter replaces the previous listener, and passing null
   * clears it.
   */
  private var onAddRoomListener: ((Room) -> Unit)? = null
  private var onRoomAddedListener: ((Room) -> Unit)? = null
  /**
   * Takes the previous room UUID separately from the Room, which carries its current uuid.
   */
  private var onRoomUpdatedListener: ((UUID, Room, Boolean) -> Unit)? = null
  private var onRoomRemovedListener: ((Room) -> Unit)? = null
  private var onAnchorAddedListener: ((Anchor) -> Unit)? = null
  private var onAnchorUpdatedListener: ((Anchor, Boolean) -> Unit)? = null
  private var onAnchorRemovedListener: ((Anchor) -> Unit)? = null
  /**
   * Keyboard trackables carry no payload, only geometry and a tracked flag.
   */
  private var onTrackableKeyboardAddedListener:
      ((Long, Long, UUID, Pose, Volume?, Plane?, Array<Vector2>?, Boolean) -> Unit)? =
      null
  /**
   * Unlike the native callback, this listener receives the payload type already converted to
   * MRUKNativeMarkerPayloadType rather than as an Int.
   */
  private var onTrackableQrCodeAddedListener:
      ((
          Long,
          Long,
          UUID,
          Pose,
          Volume?,
          Plane?,
          Array<Vector2>?,
          MRUKNativeMarkerPayloadType,
          ByteArray,
          Boolean) -> Unit)? =
      null
  /**
   * Updates carry no UUID; a listener identifies the trackable by anchorHandle and entityId from
   * the matching add event.
   */
  private var onTrackableUpdatedListener:
      ((Long, Long, Pose, Volume?, Plane?, Array<Vector2>?, Boolean) -> Unit)? =
      null
  /**
   * Removal passes only the two identifiers, with no geometry.
   */
  private var onTrackableRemovedListener: ((Long, Long) -> Unit)? = null

  /** A room is about to get its anchors. */
  fun setOnAddRoomListener(listener: ((Room) -> Unit)?) {
    onAddRoomListener = listener
  }

  /** A room and all its anchors were added. */
  fun setOnRoomAddedListener(listener: ((Room) -> Unit)?) {
    onRoomAddedListener = listener
  }

  fun setOnRoomUpdatedListener(
      listener: ((oldRoomUuid: UUID, room: Room, significantChange: Boolean) -> Unit)?
  ) {
    onRoomUpdatedListener = listener
  }

  fun setOnRoomRemovedListener(listener: ((Room) -> Unit)?) {
    onRoomRemovedListener = listener
  }

  fun setOnAnchorAddedListener(listener: ((Anchor) -> Unit)?) {
    onAnchorAddedListener = listener
  }

  fun setOnAnchorUpdatedListener(listener: ((Anchor, significantChange: Boolean) -> Unit)?) {
    onAnchorUpdatedListener = listener
  }

  fun setOnAnchorRemovedListener(listener: ((Anchor) -> Unit)?) {
    onAnchorRemovedListener = listener
  }

  fun setOnTrackableKeyboardAddedListener(
      listener:
          ((
              anchorHandle: Long,
              entityId: Long,
              uuid: UUID,
              pose: Pose,
              volume: Volume?,
              plane: Plane?,
              planeBoundary: Array<Vector2>?,
              isTracked: Boolean) -> Unit)?
  ) {
    onTrackableKeyboardAddedListener = listener
  }

  fun setOnTrackableQrCodeAddedListener(
      listener:
          ((
              anchorHandle: Long,
              entityId: Long,
              uuid: UUID,
              pose: Pose,
              volume: Volume?,
              plane: Plane?,
              planeBoundary: Array<Vector2>?,
              payloadType: MRUKNativeMarkerPayloadType,
              payload: ByteArray,
              isTracked: Boolean) -> Unit)?
  ) {
    onTrackableQrCodeAddedListener = listener
  }

  fun setOnTrackableUpdatedListener(
      listener:
          ((
              anchorHandle: Long,
              entityId: Long,
              pose: Pose,
              volume: Volume?,
              plane: Plane?,
              planeBoundary: Array<Vector2>?,
              isTracked: Boolean) -> Unit)?
  ) {
    onTrackableUpdatedListener = listener
  }

  fun setOnTrackableRemovedListener(listener: ((anchorHandle: Long, entityId: Long) -> Unit)?) {
    onTrackableRemovedListener = listener
  }

  // Called by the native library.
  fun onAddRoom(room: Room) {
    // When no listener is set, the event is dropped. Nothing is queued for a listener registered
    // later, and the same holds for every on function below.
    onAddRoomListener?.invoke(room)
  }

  fun onRoomAdded(room: Room) {
    onRoomAddedListener?.invoke(room)
  }

  fun onRoomUpdated(oldRoomUuid: UUID, room: Room, significantChange: Boolean) {
    onRoomUpdatedListener?.invoke(oldRoomUuid, room, significantChange)
  }

  fun onRoomRemoved(room: Room) {
    onRoomRemovedListener?.invoke(room)
  }

  fun onAnchorAdded(anchor: Anchor) {
    onAnchorAddedListener?.invoke(anchor)
  }

  fun onAnchorUpdated(anchor: Anchor, significantChange: Boolean) {
    onAnchorUpdatedListener?.invoke(anchor, significantChange)
  }

  fun onAnchorRemoved(anchor: Anchor) {
    onAnchorRemovedListener?.invoke(anchor)
  }

  fun onTrackableKeyboardAdded(
      anchorHandle: Long,
      entityId: Long,
      uuid: UUID,
      pose: Pose,
      volume: Volume?,
      plane: Plane?,
      planeBoundary: Array<Vector2>?,
      isTracked: Boolean
  ) {
    onTrackableKeyboardAddedListener?.invoke(
        anchorHandle, entityId, uuid, pose, volume, plane, planeBoundary, isTracked)
  }

  fun onTrackableQrCodeAdded(
      anchorHandle: Long,
      entityId: Long,
      uuid: UUID,
      pose: Pose,
      volume: Volume?,
      plane: Plane?,
      planeBoundary: Array<Vector2>?,
      payloadType: Int,
      payload: ByteArray,
      isTracked: Boolean
  ) {
    // The raw Int payloadType is converted through findByValue before the listener sees it. The
    // payload bytes are passed on as received.
    onTrackableQrCodeAddedListener?.invoke(
        anchorHandle,
        entityId,
        uuid,
        pose,
        volume,
        plane,
        planeBoundary,
        MRUKNativeMarkerPayloadType.findByValue(payloadType),
        payload,
        isTracked)
  }

  fun onTrackableUpdated(
      anchorHandle: Long,
      entityId: Long,
      pose: Pose,
      volume: Volume?,
      plane: Plane?,
      planeBoundary: Array<Vector2>?,
      isTracked: Boolean
  ) {
    onTrackableUpdatedListener?.invoke(
        anchorHandle, entityId, pose, volume, plane, planeBoundary, isTracked)
  }

  fun onTrackableRemoved(anchorHandle: Long, entityId: Long) {
    onTrackableRemovedListener?.invoke(anchorHandle, entityId)
  }

  /**
   * Takes the same scene handle that tickGlobalContext receives.
   */
  external fun anchorStoreCreate(sceneHandle: Long)

  external fun anchorStoreDestroy()

  /** Returns an [MRUKNativeResult] code. */
  external fun anchorStoreLoadSceneFromJson(json: String, removeMissingRooms: Boolean): Int

  /**
   * Returns the store's scene as JSON, the text form that anchorStoreLoadSceneFromJson reads back.
   */
  external fun anchorStoreSaveSceneToJson(): String

  external fun anchorStoreClearRoom(roomUuid: UUID)

  /**
   * Returns a single nullable hit for the room, while anchorStoreRaycastRoomAll below takes the
   * same arguments and returns an array of hits.
   */
  external fun anchorStoreRaycastRoom(
      roomUuid: UUID,
      origin: Vector3,
      direction: Vector3,
      maxDistance: Float,
      surfaceTypeMask: Int,
  ): MRUKHit?

  external fun anchorStoreRaycastRoomAll(
      roomUuid: UUID,
      origin: Vector3,
      direction: Vector3,
      maxDistance: Float,
      surfaceTypeMask: Int,
  ): Array<MRUKHit>

  /**
   * testVerticalBounds selects whether the position's height is also checked against the room.
   */
  external fun isPositionInRoom(
      roomUuid: UUID,
      position: Vector3,
      testVerticalBounds: Boolean
  ): Boolean

  /**
   * Discovers the device's rooms into the store. Fails with [MRUKNativeResultException] carrying
   * the [MRUKNativeResult] code.
   */
  external fun startDiscovery(
      removeMissingRooms: Boolean,
      sceneModel: MRUKNativeSceneModel,
  ): CompletableFuture<Void?>

  /** [trackableTypes] are [MRUKNativeTrackableType] codes; an empty array stops tracking. */
  external fun configureTrackers(trackableTypes: IntArray): CompletableFuture<Void?>

  /**
   * Unlike startDiscovery and configureTrackers, this future is typed with a non-null Void.
   */
  external fun environmentRaycasterCreate(): CompletableFuture<Void>

  external fun environmentRaycasterDestroy()

  /**
   * Takes origin and direction as separate float components rather than Vector3. It returns a
   * non-null MRUKRaycastHit, unlike the nullable room raycast.
   */
  external fun environmentRaycasterRaycast(
      originX: Float,
      originY: Float,
      originZ: Float,
      directionX: Float,
      directionY: Float,
      directionZ: Float,
      maxDistance: Float,
  ): MRUKRaycastHit

  /**
   * Called with a scene handle to advance the native global context.
   */
  external fun tickGlobalContext(sceneHandle: Long)
}
