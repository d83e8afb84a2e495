package com.meta.spatial.core

/**
 * Builds comparisons on one component of a Vector4 attribute, chosen by propId: 0 x, 1 y, 2 z, 3
 * w.
 */
public class ByVector4FilterOperation(
    public val attrId: Int,
    public var propId: Int = 0,
    public val filterBuilder: FilterBuilder,
) {
  /** Sets the property to the x component of the vector. */
  public fun byX(): ByVector4FilterOperation {
    // The selection sticks for all later comparisons made from this operation.
    propId = 0
    return this
  }

  /** Sets the property to the y component of the vector. */
  public fun byY(): ByVector4FilterOperation {
    propId = 1
    return this
  }

  /** Sets the property to the z component of the vector. */
  public fun byZ(): ByVector4FilterOperation {
    propId = 2
    return this
  }

  /** Sets the property to the w component of the vector. */
  public fun byW(): ByVector4FilterOperation {
    propId = 3
    return this
  }

  /** Returns a FilterNode that evaluates true if the Vector4 attribute equals the specified value. */
  public infix fun isEqualTo(value: Vector4): ByVector4FilterNode {
    // This ignores propId. It appends the x, y, z, w equality values to the float list in that
    // order.
    val xNode = ByVector4FilterNode(attrId, 0, filterBuilder = filterBuilder).apply { withCondition(value.x, 0) }
    val yNode = ByVector4FilterNode(attrId, 1, filterBuilder = filterBuilder).apply { withCondition(value.y, 0) }
    val zNode = ByVector4FilterNode(attrId, 2, filterBuilder = filterBuilder).apply { withCondition(value.z, 0) }
    val wNode = ByVector4FilterNode(attrId, 3, filterBuilder = filterBuilder).apply { withCondition(value.w, 0) }
    // Pairs are joined first, giving the balanced tree (x AND y) AND (z AND w). AND nodes append
    // no float.
    val xyNode = ByVector4FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder = filterBuilder).apply {
      left = xNode
      right = yNode
    }
    val zwNode = ByVector4FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder = filterBuilder).apply {
      left = zNode
      right = wNode
    }
    return ByVector4FilterNode(
        attrId,
        0,
        FilterNodeType.AND,
        filterBuilder = filterBuilder,
    ).apply {
      left = xyNode
      right = zwNode
    }.also {
      // four component filters plus three AND nodes
      filterBuilder.nodeCount += 7
      // Only the root becomes lastCreated, while the count of seven covers every node built above.
      filterBuilder.lastCreated = it
    }
  }

  /** Returns a FilterNode that evaluates true if the Vector4 attribute equals the specified value. */
  public infix fun isEqualTo(value: Float): ByVector4FilterNode =
      ByVector4FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 0) }.also {
            // One node and one float per scalar comparison. contId 0 to 4 means equal, greater,
            // less, at least, at most.
            filterBuilder.nodeCount++
            filterBuilder.lastCreated = it
          }

  /** Returns a FilterNode that evaluates true if the Vector4 attribute is > the value. */
  public infix fun greaterThan(value: Float): ByVector4FilterNode =
      ByVector4FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 1) }.also {
            filterBuilder.nodeCount++
            filterBuilder.lastCreated = it
          }

  /** Returns a FilterNode that evaluates true if the Vector4 attribute is < the value. */
  public infix fun lessThan(value: Float): ByVector4FilterNode =
      ByVector4FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 2) }.also {
            filterBuilder.nodeCount++
            filterBuilder.lastCreated = it
          }

  /** Returns a FilterNode that evaluates true if the Vector4 attribute is >= the value. */
  public infix fun greaterThanOrEqualTo(value: Float): ByVector4FilterNode =
      ByVector4FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 3) }.also {
            filterBuilder.nodeCount++
            filterBuilder.lastCreated = it
          }

  /** Returns a FilterNode that evaluates true if the Vector4 attribute is <= the value. */
  public infix fun lessThanOrEqualTo(value: Float): ByVector4FilterNode =
      ByVector4FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 4) }.also {
            filterBuilder.nodeCount++
            filterBuilder.lastCreated = it
          }
}
