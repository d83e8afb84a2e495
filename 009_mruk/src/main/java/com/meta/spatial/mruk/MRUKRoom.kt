package com.meta.spatial.mruk

import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.Anchor
import com.meta.spatial.toolkit.Transform

/**
 * Represents a room in the MR scene.
 */
class MRUKRoom(var anchor: Anchor) {
  /** List of anchor entities in the room. */
  var anchors: MutableList<Entity> = ArrayList()
    internal set

  /** List of wall entities in the room. */
  var walls: MutableList<Entity> = ArrayList()
    internal set

  /** List of floor entities in the room. */
  var floors: MutableList<Entity> = ArrayList()
    internal set

  /** List of ceiling entities in the room. */
  var ceilings: MutableList<Entity> = ArrayList()
    internal set

  /** Bounding box of the room. */
  var roomBounds: Bound3D = Bound3D(Vector3(0f, 0f, 0f), Vector3(0f, 0f, 0f))

  /** Global mesh associated with the room. */
  var globalMesh: MRUKMesh? = null

  /** Entity associated with the room. */
  var entity: Entity? = null

  /** Room mesh associated with the room. */
  var roomMesh: MRUKRoomMesh? = null

  /** Returns the widest wall in the room, measured along the plane's x extent. */
  fun getKeyWall(): Entity? {
    // Starting at zero means only walls with positive width can be chosen, and the result is null
    // when no wall has a plane. The strict comparison keeps the first of equally wide walls.
    var maxWidth: Float = 0f
    var longestWall: Entity? = null

    for (wall in walls) {
      val plane: MRUKPlane? = wall.tryGetComponent<MRUKPlane>()

      if (plane != null) {
        val width: Float = plane.max.x - plane.min.x
        if (width > maxWidth) {
          maxWidth = width
          longestWall = wall
        }
      }
    }
    return longestWall
  }

  fun create() {
    entity = Entity.create()
  }

  internal fun updateRoomProperties(nativeRoom: MRUKNative.Room) {
    // isPositionInRoom queries native code by anchor.uuid, so it uses the uuid set here.
    anchor.uuid = nativeRoom.uuid
    // The pose only reaches the room entity after create(); before that setPose does nothing.
    setPose(nativeRoom.pose)
    roomMesh = nativeRoom.roomMesh
  }

  /** Destroys the room and all its components. */
  fun destroy() {
    for (anchor in anchors) {
      anchor.destroyWithChildren()
    }
    entity?.let { it.destroyWithChildren() }
    anchors.clear()
    walls.clear()
    floors.clear()
    ceilings.clear()
  }

  fun isPositionInRoom(position: Vector3, testVerticalBounds: Boolean = true): Boolean {
    return MRUKNative.isPositionInRoom(anchor.uuid, position, testVerticalBounds)
  }

  fun setPose(pose: Pose) {
    entity?.let { it.setComponent(Transform(pose)) }
  }
}
