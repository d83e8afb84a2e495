package com.meta.spatial.core

/** FilterOperation for Vector3 attributes. */
public class ByVector3FilterOperation(
    public val attrId: Int,
    public var propId: Int = 0,
    public val filterBuilder: FilterBuilder,
) {

  /**
   * Sets the property to the x component of the vector. Returns this operation to chain a filter.
   */
  public fun byX(): ByVector3FilterOperation {
    // This choice persists: every later comparison on this operation uses it until another by call
    // changes it. The default 0 is x.
    propId = 0
    return this
  }

  /**
   * Sets the property to the y component of the vector. Returns this operation to chain a filter.
   */
  public fun byY(): ByVector3FilterOperation {
    propId = 1
    return this
  }

  /**
   * Sets the property to the z component of the vector. Returns this operation to chain a filter.
   */
  public fun byZ(): ByVector3FilterOperation {
    propId = 2
    return this
  }

  /**
   * Returns a FilterNode that evaluates true if the Vector3 attribute equals the specified value.
   */
  public infix fun isEqualTo(value: Vector3): ByVector3FilterNode {
    // This ignores propId. Each component gets its own equality node (contId 0), appending x, y, z
    // to the float list in that order.
    val xNode = ByVector3FilterNode(attrId, 0, filterBuilder = filterBuilder).apply { withCondition(value.x, 0) }
    val yNode = ByVector3FilterNode(attrId, 1, filterBuilder = filterBuilder).apply { withCondition(value.y, 0) }
    val zNode = ByVector3FilterNode(attrId, 2, filterBuilder = filterBuilder).apply { withCondition(value.z, 0) }
    // AND nodes never call withCondition, so they append no float value.
    val xyNode = ByVector3FilterNode(attrId, 0, FilterNodeType.AND, filterBuilder = filterBuilder).apply{
      left = xNode
      right = yNode
    }
    return ByVector3FilterNode(
        attrId,
        0,
        FilterNodeType.AND,
        filterBuilder = filterBuilder,
    ).apply{
      // The tree is (x AND y) AND z, and only this root is returned.
      left = xyNode
      right = zNode
    }.also {
      // three component filters plus two AND nodes
      filterBuilder.nodeCount += 5
      // Only the root becomes lastCreated, although all five nodes were counted.
      filterBuilder.lastCreated = it
    }
  }

  /**
   * Returns a FilterNode that evaluates true if the vector3 attribute equals the specified value.
   */
  public infix fun isEqualTo(value: Float): ByVector3FilterNode =
      ByVector3FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 0) }.also {
            // Each scalar comparison adds one node and one float. The contId codes are 0 equal, 1
            // greater, 2 less, 3 at least, 4 at most.
            filterBuilder.nodeCount++
            filterBuilder.lastCreated = it
          }

  /** Returns a FilterNode that evaluates true if the vector3 attribute > the specified value. */
  public infix fun greaterThan(value: Float): ByVector3FilterNode =
      ByVector3FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 1) }.also {
            filterBuilder.nodeCount++
            filterBuilder.lastCreated = it
          }

  /** Returns a FilterNode that evaluates true if the vector3 attribute < the specified value. */
  public infix fun lessThan(value: Float): ByVector3FilterNode =
      ByVector3FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 2) }.also {
            filterBuilder.nodeCount++
            filterBuilder.lastCreated = it
          }

  /** Returns a FilterNode that evaluates true if the vector3 attribute >= the specified value. */
  public infix fun greaterThanOrEqualTo(value: Float): ByVector3FilterNode =
      ByVector3FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 3) }.also {
            filterBuilder.nodeCount++
            filterBuilder.lastCreated = it
          }

  /** Returns a FilterNode that evaluates true if the vector3 attribute <= the specified value. */
  public infix fun lessThanOrEqualTo(value: Float): ByVector3FilterNode =
      ByVector3FilterNode(attrId, propId, filterBuilder = filterBuilder).apply { withCondition(value, 4) }.also {
            filterBuilder.nodeCount++
            filterBuilder.lastCreated = it
          }
}
