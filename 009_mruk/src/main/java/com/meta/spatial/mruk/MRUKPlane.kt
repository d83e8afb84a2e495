/*
 * Stores a plane's min and max corners, an index-keyed map of boundary points and a boundary count
 * as attributes of a component. Each property is delegated to an attribute object bound to an id
 * from the companion, so reads and writes go through that attribute rather than a plain field. The
 * companion lists those same ids in parallel arrays of keys, primitive types and names, letting
 * generic code resolve an attribute by id or by string. The primary constructor leaves the
 * boundary map empty and stores boundariesCount as passed, while the secondary one fills the map
 * and counts what it copies.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.ExperimentalMapAttribute
import com.meta.spatial.core.ExperimentalMapAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.MapDelegate
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

public class MRUKPlane(
    min: Vector2 = Vector2(0f, 0f),
    max: Vector2 = Vector2(0f, 0f),
    boundariesCount: Int = 0,
) : ComponentBase() {
  /**
   * Returns the companion's id, the same value as R.id.mrukplane_class.
   */
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  override var cachable: Boolean = CB_EnableCaching
  public var min: Vector2 by Vector2Attribute("min", minId, this, min)
  public var max: Vector2 by Vector2Attribute("max", maxId, this, max)
  /**
   * No initial value is passed, so the map starts empty in every constructor path.
   */
  public var boundary: MapDelegate<Int, Vector2> by
      ExperimentalMapAttribute("boundary", boundaryId, this)
  public var boundariesCount: Int by IntAttribute("boundariesCount", boundariesCountId, this, boundariesCount)

  // Copies every boundary point into the map attribute and counts them.
  public constructor(
      min: Vector2,
      max: Vector2,
      boundary: HashMap<Int, Vector2> = HashMap(),
  ) : this(min, max, 0) {
    // Starts from zero so the count ends up equal to the number of entries copied below.
    boundariesCount = 0
    for ((index, entry) in boundary.entries) {
      this.boundary.set(index, entry)
      // Keys are copied unchanged, not renumbered; for example, keys 0, 5 and 9 give
      // boundariesCount 3.
      boundariesCount++
    }
  }

  public companion object : ComponentCompanion {
    /**
     * Uses the primary defaults: both corners at (0, 0), a count of 0 and an empty boundary map.
     */
    override val createDefaultInstance: () -> MRUKPlane = { MRUKPlane() }

    override fun attributeTypeCountAvailable(): Boolean = true

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any string that is not one of the four attribute names.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? =
        keyStringToKeyIntMap_[keyString]

    override val id: Int = R.id.mrukplane_class

    public val minId: Int = R.id.mrukplane_min
    public val maxId: Int = R.id.mrukplane_max
    public val boundaryId: Int = R.id.mrukplane_boundary
    public val boundariesCountId: Int = R.id.mrukplane_boundaries_count

    public val minData: Vector2AttributeData = Vector2AttributeData(minId)
    public val maxData: Vector2AttributeData = Vector2AttributeData(maxId)
    public val boundaryData: ExperimentalMapAttributeData<Int, Vector2> =
        ExperimentalMapAttributeData(boundaryId)
    public val boundariesCountData: IntAttributeData = IntAttributeData(boundariesCountId)

    public val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 4, 1)

    /**
     * Position i here and in attributeTypes_ below describes the same attribute, so reordering one
     * array without the other pairs keys with the wrong types.
     */
    public val attributeKeys_: IntArray =
        intArrayOf(
            R.id.mrukplane_min,
            R.id.mrukplane_max,
            R.id.mrukplane_boundary,
            R.id.mrukplane_boundaries_count,
        )

    public val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.VECTOR2.ordinal,
            AttributePrimitive.VECTOR2.ordinal,
            AttributePrimitive.MAP.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    /**
     * The names here must equal those passed to the property delegates and those used in
     * keyStringToKeyIntMap_.
     */
    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            Pair(R.id.mrukplane_min, Pair(RegisteredAttributeType.VECTOR2, "min")),
            Pair(R.id.mrukplane_max, Pair(RegisteredAttributeType.VECTOR2, "max")),
            Pair(R.id.mrukplane_boundary, Pair(RegisteredAttributeType.MAP, "boundary")),
            Pair(R.id.mrukplane_boundaries_count, Pair(RegisteredAttributeType.INT, "boundariesCount")),
        )

    /**
     * Empty because none of the attributes holds an enum.
     */
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    public val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            Pair("min", R.id.mrukplane_min),
            Pair("max", R.id.mrukplane_max),
            Pair("boundary", R.id.mrukplane_boundary),
            Pair("boundariesCount", R.id.mrukplane_boundaries_count),
        )
  }
}
