package com.meta.spatial.mruk

import com.meta.spatial.core.Entity

/** Interface for listening to events related to MR room and anchor observations. */
interface MRUKSceneEventListener {
  /** Handle the event of a new anchor being added to the scene. */
  fun onAnchorAdded(room: MRUKRoom, anchor: Entity) {}

  /** Handle the event of an existing anchor being removed from the scene. */
  fun onAnchorRemoved(room: MRUKRoom, anchor: Entity) {}

  /** Handle the event of an anchor in the scene being updated. */
  fun onAnchorUpdated(room: MRUKRoom, anchor: Entity) {}

  /** Handle the event of a new room being added to the scene. */
  fun onRoomAdded(room: MRUKRoom) {}

  /** Handle the event of an existing room being removed from the scene. */
  fun onRoomRemoved(room: MRUKRoom) {}

  /** Handle the event of a room in the scene being updated. */
  fun onRoomUpdated(room: MRUKRoom) {}
}
