/*
 * Declares a component that stores one attribute, jointPoses, a map from Int joint IDs to Pose
 * values. The companion object holds the registration tables: parallel key and type arrays,
 * per-type counts, a name-to-key lookup and metadata pairing each key with its type and name. The
 * instance property keeps its data through ExperimentalMapAttribute under the same key id used in
 * these tables, so the tables and the property must change together. createDefaultInstance builds
 * blank instances.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.ExperimentalMapAttribute
import com.meta.spatial.core.ExperimentalMapAttributeData
import com.meta.spatial.core.MapDelegate
import com.meta.spatial.core.Pose
import com.meta.spatial.core.RegisteredAttributeType

/** Represents a tracked body in the spatial environment. */
class TrackedBody : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  /** A map of joint IDs to their corresponding poses which can be read through [BodyJoint].joint */
  var jointPoses: MapDelegate<Int, Pose> by ExperimentalMapAttribute("jointPoses", jointPosesId, this)

  /**
   * typeID and both companion accessors all return the one companion, so companionUnsafe never
   * yields null here.
   */
  override fun typeID(): Int = Companion.id

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion? {
    return Companion
  }

  companion object : ComponentCompanion {
    override val id: Int = R.id.tracked_body_class
    /**
     * The counts sum to one, matching the single entry in attributeKeys_.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 0, 1)

    /**
     * attributeKeys_ and attributeTypes_ are parallel arrays, where index 0 pairs the joint poses
     * key with the MAP primitive. A new attribute must go at the same position in both arrays, and
     * the counts must be updated to match.
     */
    val attributeKeys_: IntArray = intArrayOf(
      R.id.tracked_body_joint_poses,
    )

    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.MAP.ordinal)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
      "jointPoses" to R.id.tracked_body_joint_poses,
    )

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
      R.id.tracked_body_joint_poses to Pair(RegisteredAttributeType.MAP, "jointPoses"),
    )

    override val createDefaultInstance: () -> TrackedBody = { TrackedBody() }

    /**
     * This id is the same one listed in attributeKeys_, and the jointPoses property passes it to
     * its map delegate.
     */
    @PublishedApi internal val jointPosesId: Int = R.id.tracked_body_joint_poses

    @PublishedApi
    internal val jointPosesData: ExperimentalMapAttributeData<Int, Pose> =
        ExperimentalMapAttributeData(jointPosesId)

    override fun attributeTypeCountAvailable(): Boolean {
      return true
    }

    override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    /**
     * Returns null for any name except "jointPoses", which is the only entry in the lookup.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }
  }
}
