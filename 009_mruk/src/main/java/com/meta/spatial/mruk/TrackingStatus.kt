/*
 * Defines an entity component carrying a single flag that says whether something is currently
 * tracked. The property delegates to a boolean attribute keyed by a resource id from the
 * companion. The companion exposes that one attribute to the framework through counts, keys,
 * types, metadata and a name lookup, and all of these must agree.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType

/**
 * A new instance starts untracked unless true is passed, and createDefaultInstance relies on that
 * default.
 */
class TrackingStatus(isTracked: Boolean = false) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching
  var isTracked by BooleanAttribute("isTracked", isTrackedId, this, isTracked)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.tracking_status_class

    val isTrackedId = R.id.tracking_status_is_tracked

    val isTrackedData = BooleanAttributeData(isTrackedId)

    override fun attributeTypeCountAvailable(): Boolean = true

    /**
     * The entries sum to one, matching the single key in attributeKeys_.
     */
    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override val createDefaultInstance: () -> TrackingStatus = { TrackingStatus() }

    val attributeKeys_ =
        intArrayOf(
            R.id.tracking_status_is_tracked,
        )

    override fun attributeKeys(): IntArray = attributeKeys_

    /**
     * The boolean flag is registered under the INT primitive, as the metadata map also records.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.INT.ordinal,
        )

    override fun attributeTypes(): IntArray = attributeTypes_

    val attrMetaData_ =
        mapOf(
            R.id.tracking_status_is_tracked to Pair(RegisteredAttributeType.INT, "isTracked"),
        )

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    /**
     * This map is empty because the component has no enum attributes.
     */
    val enumClassesMap_ = mapOf<Int, Class<out Enum<*>>>()

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    val keyStringToKeyIntMap_ =
        mapOf(
            "isTracked" to R.id.tracking_status_is_tracked,
        )

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }
}
