package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Vector3
import java.util.UUID

/** A spatial anchor that has a UUID and is locatable in the world. */
@DoNotStrip
public data class Anchor(public var handle: Long, public var uuid: UUID) {

  /** The room layout for a given space, if known. */
  @DoNotStrip
  public data class RoomLayout(
      /** Anchor UUID of the floor for this room. */
      public var floor: UUID,
      /** Anchor UUID of the ceiling for this room. */
      public var ceiling: UUID,
      /** List of anchor UUIDs for all the walls in this space. */
      public var walls: Array<UUID>
  )

  /** The types of components returned by space anchors. */
  @DoNotStrip
  public enum class SpaceComponentType(public val value: Int) {
    /**
     * Values are not ordinals: TriangleMesh breaks the 0..7 sequence, so convert by value, never
     * by ordinal. As data classes holding arrays, RoomLayout, SpaceTriangleMesh and FetchOptions
     * compare those arrays by reference in equals and hashCode.
     */
    Locatable(0),
    Storable(1),
    Sharable(2),
    Bounded2D(3),
    Bounded3D(4),
    SemanticLabels(5),
    RoomLayout(6),
    SpaceContainer(7),
    /** See [Anchor.SpaceTriangleMesh]. */
    TriangleMesh(1000269000)
  }

  /** [SpaceComponentType] information for a space anchor. */
  @DoNotStrip
  public data class SpaceTriangleMesh(val vertices: Array<Vector3>, val indices: IntArray)
  /** Options to set during a space fetch call. */
  @DoNotStrip
  public data class FetchOptions(
      /** The list of UUIDs to fetch, or an empty array could be used to fetch all available UUIDs. */
      var uuids: Array<UUID> = arrayOf(),
      /**
       * The list of [SpaceComponentType]s to fetch for the UUIDs,
       * or an empty array could be used to fetch all available [SpaceComponentType]s.
       */
      var componentTypes: Array<SpaceComponentType> = arrayOf()
  )
}
