package com.meta.spatial.mruk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.ExperimentalMapAttribute
import com.meta.spatial.core.ExperimentalMapAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.LongAttribute
import com.meta.spatial.core.LongAttributeData
import com.meta.spatial.core.MapDelegate
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.UUIDAttribute
import com.meta.spatial.core.UUIDAttributeData
import java.util.UUID

/**
 * Contains metadata and information about an anchor in a room.
 *
 * @property roomUuid UUID of the MRUKRoom for this anchor.
 * @property uuid UUID of this anchor.
 * @property handle internal mruk anchor handle used by the native sdk.
 * @property labels a copy of the semantic labels so they can be addressed directly by the ecs.
 * @property labelsCount number of semantic labels in labels array.
 * @property parentAnchor entity of the parent anchor.
 */
class MRUKAnchor(
    roomUuid: UUID = UUID(0L, 0L),
    uuid: UUID = UUID(0L, 0L),
    handle: Long = 0L,
    labelsCount: Int = 0,
    parentAnchor: Entity = Entity.nullEntity(),
) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  var roomUuid: UUID by UUIDAttribute("roomUuid", roomUuidId, this, roomUuid)

  var uuid: UUID by UUIDAttribute("uuid", uuidId, this, uuid)

  var handle: Long by LongAttribute("handle", handleId, this, handle)

  /**
   * Keys run from 0 up to labelsCount - 1. No initial value is passed, unlike the other
   * attributes.
   */
  var labels: MapDelegate<Int, String> by
      ExperimentalMapAttribute("labels", labelsId, this)

  var labelsCount: Int by IntAttribute("labelsCount", labelsCountId, this, labelsCount)

  var parentAnchor: Entity by
      EntityAttribute("parentAnchor", parentAnchorId, this, parentAnchor)

  @Suppress("OVERRIDE_DEPRECATION")
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  /**
   * Never null here; returns the same companion as companion().
   */
  override fun companionUnsafe(): ComponentCompanion? = Companion

  /**
   * Builds labels from a list, keyed by position: labels named A and B give {0: "A", 1: "B"} and
   * labelsCount 2. An empty list writes no keys and leaves labelsCount 0; duplicate labels are
   * kept because keys are indices.
   */
  constructor(
      roomUuid: UUID,
      uuid: UUID = UUID(0L, 0L),
      handle: Long = 0L,
      labels: List<MRUKLabel> = emptyList(),
      parent: Entity = Entity.nullEntity(),
  ) : this(roomUuid, uuid, handle, 0, parent) {
    for (index in labels.indices) {
      this.labels.set(index, labels[index].name)
    }
    // Set after the loop so the count matches the keys just written; the primary constructor was
    // passed 0.
    labelsCount = labels.size
  }

  /** Declaration of the component and its attributes */
  companion object : ComponentCompanion {
    override val id: Int = R.id.mrukanchor_class

    val attributeTypeCounts_: IntArray = intArrayOf(1, 6, 0, 1)

    val attributeKeys_: IntArray =
        intArrayOf(
            R.id.mrukanchor_room_uuid,
            R.id.mrukanchor_uuid,
            R.id.mrukanchor_handle,
            R.id.mrukanchor_labels,
            R.id.mrukanchor_labels_count,
            R.id.mrukanchor_parent_anchor,
        )

    /**
     * Parallel to attributeKeys_: entry i is the primitive type of key i, so reordering or adding
     * an attribute must change both arrays together.
     */
    val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.UUID.ordinal,
            AttributePrimitive.UUID.ordinal,
            AttributePrimitive.LONG.ordinal,
            AttributePrimitive.MAP.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.ENTITY.ordinal,
        )

    /**
     * Empty because no attribute here has an enum type.
     */
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    /**
     * These strings must match the names given to the attribute delegates above, or a lookup by
     * name returns null.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "roomUuid" to R.id.mrukanchor_room_uuid,
            "uuid" to R.id.mrukanchor_uuid,
            "handle" to R.id.mrukanchor_handle,
            "labels" to R.id.mrukanchor_labels,
            "labelsCount" to R.id.mrukanchor_labels_count,
            "parentAnchor" to R.id.mrukanchor_parent_anchor,
        )

    /**
     * Keep each id's type and name in step with attributeTypes_ and keyStringToKeyIntMap_.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.mrukanchor_room_uuid to Pair(RegisteredAttributeType.UUID, "roomUuid"),
            R.id.mrukanchor_uuid to Pair(RegisteredAttributeType.UUID, "uuid"),
            R.id.mrukanchor_handle to Pair(RegisteredAttributeType.LONG, "handle"),
            R.id.mrukanchor_labels to Pair(RegisteredAttributeType.MAP, "labels"),
            R.id.mrukanchor_labels_count to Pair(RegisteredAttributeType.INT, "labelsCount"),
            R.id.mrukanchor_parent_anchor to Pair(RegisteredAttributeType.ENTITY, "parentAnchor"),
        )

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Uses the primary constructor with no arguments, so every attribute holds its default.
     */
    override val createDefaultInstance: () -> MRUKAnchor = { MRUKAnchor() }

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /** uuid of the MRUKRoom for this anchor. */
    val roomUuidId: Int = R.id.mrukanchor_room_uuid

    /** uuid of the MRUKAnchor. */
    val uuidId: Int = R.id.mrukanchor_uuid

    /** internal mruk anchor id used by the native sdk. */
    val handleId: Int = R.id.mrukanchor_handle

    /** a copy of the semantic labels so they can be addressed directly by the ecs. */
    val labelsId: Int = R.id.mrukanchor_labels

    /** number of semantic labels in labels array. */
    val labelsCountId: Int = R.id.mrukanchor_labels_count

    /**
     * Entity of the parent anchor; both constructors default it to the null entity.
     */
    val parentAnchorId: Int = R.id.mrukanchor_parent_anchor

    /** uuid of the MRUKRoom for this anchor. */
    val roomUuidData: UUIDAttributeData =
        UUIDAttributeData(roomUuidId)

    /** uuid of the MRUKAnchor. */
    val uuidData: UUIDAttributeData =
        UUIDAttributeData(uuidId)

    /** internal mruk anchor id used by the native sdk. */
    val handleData: LongAttributeData =
        LongAttributeData(handleId)

    /** a copy of the semantic labels so they can be addressed directly by the ecs. */
    val labelsData: ExperimentalMapAttributeData<Int, String> =
        ExperimentalMapAttributeData(labelsId)

    /** number of semantic labels in labels array. */
    val labelsCountData: IntAttributeData =
        IntAttributeData(labelsCountId)

    val parentAnchorData: EntityAttributeData =
        EntityAttributeData(parentAnchorId)
  }
}
