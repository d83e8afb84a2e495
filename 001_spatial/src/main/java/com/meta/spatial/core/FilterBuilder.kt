/*
 * Builds a filter expression tree and encodes it as an integer array. The by overloads return
 * operation objects that hold the attribute id and this builder. createNode and not count each new
 * combinator node and remember it as lastCreated. build climbs parent links from lastCreated to
 * the root, checks that the tree holds every counted node, then generates the array from the root
 * using the shared value lists.
 */
package com.meta.spatial.core

class FilterBuilder {
  /**
   * Shared value lists that build passes to generate; the get*Array methods read them.
   */
  internal val filterValues =
      FilterValues(
          mutableListOf<Int>(),
          mutableListOf<Long>(),
          mutableListOf<Float>(),
          mutableListOf<String>(),
      )

  /**
   * Most recent node made through createNode or not; build starts its search for the root here.
   */
  internal var lastCreated: FilterNode? = null
  internal var nodeCount: Int = 0

  fun getIntArray(): IntArray? {
    // ifEmpty turns an empty list into null, so callers get null rather than a zero-length array;
    // the other three getters follow the same rule.
    return filterValues.ints.ifEmpty { null }?.toIntArray()
  }

  fun getLongArray(): LongArray? {
    return filterValues.longs.ifEmpty { null }?.toLongArray()
  }

  fun getFloatArray(): FloatArray? {
    return filterValues.floats.ifEmpty { null }?.toFloatArray()
  }

  fun getStringArray(): Array<String>? {
    return filterValues.strings.ifEmpty { null }?.toTypedArray()
  }

  internal fun createNode(type: FilterNodeType): FilterNode {
    val newNode = FilterNode(type, null, this)
    nodeCount++
    lastCreated = newNode

    return newNode
  }

  fun by(intData: IntAttributeData): ByIntFilterOperation {
    return ByIntFilterOperation(intData.id, this)
  }

  fun by(longData: LongAttributeData): ByLongFilterOperation {
    return ByLongFilterOperation(longData.id, this)
  }

  fun by(floatData: FloatAttributeData): ByFloatFilterOperation {
    return ByFloatFilterOperation(floatData.id, this)
  }

  fun by(boolData: BooleanAttributeData): ByBooleanFilterOperation {
    return ByBooleanFilterOperation(boolData.id, this)
  }

  fun by(stringData: StringAttributeData): ByStringFilterOperation {
    return ByStringFilterOperation(stringData.id, this)
  }

  fun by(enumData: EnumAttributeData): ByEnumFilterOperation {
    return ByEnumFilterOperation(enumData.id, this)
  }

  fun by(uuidData: UUIDAttributeData): ByUUIDFilterOperation {
    return ByUUIDFilterOperation(uuidData.id, this)
  }

  fun by(vector2Data: Vector2AttributeData): ByVector2FilterOperation {
    return ByVector2FilterOperation(vector2Data.id, 0, this)
  }

  fun by(vector3Data: Vector3AttributeData): ByVector3FilterOperation {
    return ByVector3FilterOperation(vector3Data.id, 0, this)
  }

  fun by(vector4Data: Vector4AttributeData): ByVector4FilterOperation {
    return ByVector4FilterOperation(vector4Data.id, 0, this)
  }

  fun by(poseData: PoseAttributeData): ByPoseFilterOperation {
    return ByPoseFilterOperation(poseData.id, 0, this)
  }

  fun <KeyType, ValueType> by(
      mapData: ExperimentalMapAttributeData<KeyType, ValueType>
  ): ByMapFilterOperation<KeyType, ValueType> {
    return ByMapFilterOperation(mapData.id, this)
  }

  fun by(entityData: EntityAttributeData): ByEntityFilterOperation {
    return ByEntityFilterOperation(entityData.id, this)
  }

  fun by(timeData: TimeAttributeData): ByTimeFilterOperation {
    return ByTimeFilterOperation(timeData.id, this)
  }

  /**
   * Makes the operand the left child of a new NOT node, which is the only child generate reads for
   * NOT.
   */
  fun not(filterNode: FilterNode): FilterNode {
    val notNode = FilterNode(FilterNodeType.NOT, null, this)
    val node = notNode
    node.left = filterNode

    nodeCount++
    lastCreated = notNode

    return notNode
  }

  fun isLocal(): IsLocalFilterNode {
    return IsLocalFilterNode(this)
  }

  internal fun build(): IntArray {
    var rootNode: FilterNode = lastCreated ?: throw Exception("No root node found")
    while (rootNode.parent != null) {
      rootNode = requireNotNull(rootNode.parent)
    }

    // A counted node that is not reachable from the root makes nodeCount larger than the tree
    // size, so build throws. One example is a second expression that is built but never joined
    // with and or or.
    if (nodeCount != rootNode.count()) {
      throw IllegalArgumentException("Invalid tree structure")
    }

    return rootNode.generate(filterValues)
  }
}
