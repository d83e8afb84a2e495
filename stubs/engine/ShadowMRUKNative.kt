// Stands in for the native MRUK library (libmrukjni) behind com.meta.spatial.mruk.MRUKNative: an
// anchor store that reads and writes the MRUK scene JSON, reports rooms and anchors through the
// MRUKNative.on* callbacks and answers room queries from the stored geometry. Device-only calls
// answer as a device with no scene data: discovery finds no rooms, depth raycasting is unsupported,
// trackers start but never report anything.
package com.meta.spatial.stubs.engine

import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.mruk.AnchorData
import com.meta.spatial.mruk.MRUKHit
import com.meta.spatial.mruk.MRUKNative
import com.meta.spatial.mruk.MRUKNativeResult
import com.meta.spatial.mruk.MRUKNativeResultException
import com.meta.spatial.mruk.MRUKNativeSceneModel
import com.meta.spatial.mruk.MRUKRaycastHit
import com.meta.spatial.mruk.MRUKRaycastHitResult
import com.meta.spatial.mruk.RoomData
import com.meta.spatial.mruk.SceneData
import com.meta.spatial.mruk.SurfaceType
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlin.math.abs
import kotlinx.serialization.json.Json
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Scene state lives in the companion object, so every instance shares it, and both
 * anchorStoreCreate and anchorStoreDestroy clear it. anchorStoreLoadSceneFromJson decodes the JSON
 * and, when asked, first clears stored rooms missing from the new scene. A room not seen before
 * gets onAddRoom, onAnchorAdded for its anchors, then onRoomAdded. A known room is diffed by
 * anchor uuid into onAnchorRemoved, onAnchorUpdated (flagged when the anchor data changed) or
 * onAnchorAdded, then onRoomUpdated. A room keeps the handle it was first given until
 * anchorStoreClearRoom drops it. isPositionInRoom and the raycasts test against the stored
 * file-convention anchors; hits are sorted nearest first and capped at maxDistance.
 */
@Implements(className = "com.meta.spatial.mruk.MRUKNative", isInAndroidSdk = false)
class ShadowMRUKNative {
  companion object {
    /** Rooms in load order, as read from JSON (file convention). */
    val rooms = LinkedHashMap<UUID, RoomData>()
    private val roomHandles = HashMap<UUID, Long>()
    var coordinateSystem = ""
    var sceneHandle = 0L
    private val json = Json {
      encodeDefaults = false
      ignoreUnknownKeys = true
    }

    fun reset() {
      rooms.clear()
      roomHandles.clear()
      coordinateSystem = ""
      sceneHandle = 0L
    }

    fun poseOf(anchor: AnchorData): Pose {
      val r = anchor.transform.rotation
      return Pose(anchor.transform.translation, Quaternion(r.x, r.y, r.z))
    }
  }

  private fun nativeRoom(room: RoomData) =
      MRUKNative.Room(roomHandles.getOrPut(room.anchor.uuid) { Handles.next() }, room.anchor.uuid, Pose(), null)

  /** File data to the native anchor convention (180 degrees about Y, x mirrored); self-inverse. */
  private fun nativeAnchor(roomUuid: UUID, a: AnchorData): MRUKNative.Anchor {
    val pose = poseOf(a)
    return MRUKNative.Anchor(
        a.anchor.handle,
        a.anchor.uuid,
        roomUuid,
        Pose(Vector3(pose.t.x, pose.t.y, pose.t.z), pose.q * Quaternion(0f, 180f, 0f)),
        a.semanticClassifications.toTypedArray(),
        a.planeBounds?.let {
          MRUKNative.Plane(Vector2(-it.max.x, it.min.y), Vector2(-it.min.x, it.max.y))
        },
        a.planeBoundary2D?.map { Vector2(-it.x, it.y) }?.reversed()?.toTypedArray(),
        a.volumeBounds?.let {
          MRUKNative.Volume(
              Vector3(-it.max.x, it.min.y, -it.max.z), Vector3(-it.min.x, it.max.y, -it.min.z))
        },
        a.globalMesh,
    )
  }

  @Implementation
  fun anchorStoreCreate(sceneHandle: Long) {
    reset()
    ShadowMRUKNative.sceneHandle = sceneHandle
  }

  @Implementation
  fun anchorStoreDestroy() {
    reset()
  }

  @Implementation
  fun anchorStoreLoadSceneFromJson(jsonString: String, removeMissingRooms: Boolean): Int {
    val scene =
        try {
          json.decodeFromString(SceneData.serializer(), jsonString)
        } catch (e: Exception) {
          return MRUKNativeResult.ERROR_INVALID_JSON.code
        }
    coordinateSystem = scene.coordinateSystem
    if (removeMissingRooms) {
      val loaded = scene.rooms.map { it.anchor.uuid }.toSet()
      rooms.keys.filter { it !in loaded }.forEach { anchorStoreClearRoom(it) }
    }
    for (room in scene.rooms) {
      val uuid = room.anchor.uuid
      val old = rooms[uuid]
      rooms[uuid] = room
      if (old == null) {
        MRUKNative.onAddRoom(nativeRoom(room))
        room.anchors.forEach { MRUKNative.onAnchorAdded(nativeAnchor(uuid, it)) }
        MRUKNative.onRoomAdded(nativeRoom(room))
      } else {
        val newIds = room.anchors.map { it.anchor.uuid }.toSet()
        val oldIds = old.anchors.map { it.anchor.uuid }.toSet()
        old.anchors.filter { it.anchor.uuid !in newIds }.forEach {
          MRUKNative.onAnchorRemoved(nativeAnchor(uuid, it))
        }
        for (anchor in room.anchors) {
          if (anchor.anchor.uuid in oldIds) {
            MRUKNative.onAnchorUpdated(nativeAnchor(uuid, anchor), anchor != old.anchors.first { it.anchor.uuid == anchor.anchor.uuid })
          } else {
            MRUKNative.onAnchorAdded(nativeAnchor(uuid, anchor))
          }
        }
        MRUKNative.onRoomUpdated(uuid, nativeRoom(room), true)
      }
    }
    return MRUKNativeResult.SUCCESS.code
  }

  @Implementation
  fun anchorStoreSaveSceneToJson(): String =
      json.encodeToString(SceneData.serializer(), SceneData(coordinateSystem, rooms.values.toList()))

  @Implementation
  fun anchorStoreClearRoom(roomUuid: UUID) {
    val room = rooms.remove(roomUuid) ?: return
    MRUKNative.onRoomRemoved(nativeRoom(room))
    roomHandles.remove(roomUuid)
  }

  @Implementation
  fun isPositionInRoom(roomUuid: UUID, position: Vector3, testVerticalBounds: Boolean): Boolean {
    val room = rooms[roomUuid] ?: return false
    val floor = room.anchors.firstOrNull { "FLOOR" in it.semanticClassifications } ?: return false
    val local = poseOf(floor).inverse() * position
    if (!inPolygon(Vector2(local.x, local.y), floor.planeBoundary2D.orEmpty())) {
      return false
    }
    if (!testVerticalBounds) {
      return true
    }
    val ceiling = room.anchors.firstOrNull { "CEILING" in it.semanticClassifications }
    return position.y >= floor.transform.translation.y &&
        (ceiling == null || position.y <= ceiling.transform.translation.y)
  }

  @Implementation
  fun anchorStoreRaycastRoom(
      roomUuid: UUID,
      origin: Vector3,
      direction: Vector3,
      maxDistance: Float,
      surfaceTypeMask: Int,
  ): MRUKHit? = raycast(roomUuid, origin, direction, maxDistance, surfaceTypeMask).firstOrNull()

  @Implementation
  fun anchorStoreRaycastRoomAll(
      roomUuid: UUID,
      origin: Vector3,
      direction: Vector3,
      maxDistance: Float,
      surfaceTypeMask: Int,
  ): Array<MRUKHit> = raycast(roomUuid, origin, direction, maxDistance, surfaceTypeMask).toTypedArray()

  @Implementation
  fun startDiscovery(
      removeMissingRooms: Boolean,
      sceneModel: MRUKNativeSceneModel
  ): CompletableFuture<Void?> =
      CompletableFuture.failedFuture(
          MRUKNativeResultException(MRUKNativeResult.ERROR_NO_ROOMS_FOUND.code))

  @Implementation
  fun configureTrackers(trackableTypes: IntArray): CompletableFuture<Void?> =
      CompletableFuture.completedFuture(null)

  @Implementation
  fun environmentRaycasterCreate(): CompletableFuture<Void> =
      CompletableFuture.failedFuture(MRUKNativeResultException(MRUKNativeResult.ERROR_UNSUPPORTED.code))

  @Implementation fun environmentRaycasterDestroy() {}

  @Implementation
  fun environmentRaycasterRaycast(
      ox: Float,
      oy: Float,
      oz: Float,
      dx: Float,
      dy: Float,
      dz: Float,
      maxDistance: Float,
  ): MRUKRaycastHit = MRUKRaycastHit(MRUKRaycastHitResult.FAILURE, Vector3(0f), Vector3(0f))

  @Implementation fun tickGlobalContext(sceneHandle: Long) {}

  private fun raycast(
      roomUuid: UUID,
      origin: Vector3,
      direction: Vector3,
      maxDistance: Float,
      mask: Int
  ): List<MRUKHit> {
    val room = rooms[roomUuid] ?: return emptyList()
    val hits = mutableListOf<MRUKHit>()
    for (anchor in room.anchors) {
      val pose = poseOf(anchor)
      val inverse = pose.inverse()
      val o = inverse * origin
      val d = inverse.q * direction
      var best: Pair<Float, Vector3>? = null
      val plane = anchor.planeBounds
      if (plane != null && mask and SurfaceType.PLANE.value != 0 && abs(d.z) > 1e-6f) {
        val t = -o.z / d.z
        val p = o + d * t
        val inside =
            anchor.planeBoundary2D?.let { inPolygon(Vector2(p.x, p.y), it) }
                ?: (p.x >= plane.min.x && p.x <= plane.max.x && p.y >= plane.min.y && p.y <= plane.max.y)
        if (t >= 0f && inside) {
          best = Pair(t, Vector3(0f, 0f, if (d.z < 0) 1f else -1f))
        }
      }
      val volume = anchor.volumeBounds
      if (volume != null && mask and SurfaceType.VOLUME.value != 0) {
        boxHit(o, d, volume.min, volume.max)?.let { if (best == null || it.first < best!!.first) best = it }
      }
      val (t, localNormal) = best ?: continue
      if (t > maxDistance) {
        continue
      }
      hits.add(MRUKHit(t, origin + direction * t, pose.q * localNormal, roomUuid, anchor.anchor.uuid))
    }
    return hits.sortedBy { it.hitDistance }
  }

  /** Slab test; returns the entry distance and the local normal of the face hit. */
  private fun boxHit(o: Vector3, d: Vector3, min: Vector3, max: Vector3): Pair<Float, Vector3>? {
    var tMin = -Float.MAX_VALUE
    var tMax = Float.MAX_VALUE
    var normal = Vector3(0f)
    val os = floatArrayOf(o.x, o.y, o.z)
    val ds = floatArrayOf(d.x, d.y, d.z)
    val mins = floatArrayOf(min.x, min.y, min.z)
    val maxs = floatArrayOf(max.x, max.y, max.z)
    for (i in 0..2) {
      if (abs(ds[i]) < 1e-6f) {
        if (os[i] < mins[i] || os[i] > maxs[i]) return null
        continue
      }
      var t1 = (mins[i] - os[i]) / ds[i]
      var t2 = (maxs[i] - os[i]) / ds[i]
      val sign = if (t1 > t2) 1f else -1f
      if (t1 > t2) t1 = t2.also { t2 = t1 }
      if (t1 > tMin) {
        tMin = t1
        normal = Vector3(0f).also { n -> when (i) { 0 -> n.x = sign; 1 -> n.y = sign; else -> n.z = sign } }
      }
      tMax = minOf(tMax, t2)
    }
    return if (tMin <= tMax && tMin >= 0f) Pair(tMin, normal) else null
  }

  private fun inPolygon(p: Vector2, polygon: List<Vector2>): Boolean {
    var inside = false
    for (i in polygon.indices) {
      val a = polygon[i]
      val b = polygon[(i + 1) % polygon.size]
      if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
        inside = !inside
      }
    }
    return inside
  }
}
