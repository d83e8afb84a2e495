/*
 * Builds filter nodes that compare one component of a pose attribute against a float, or that
 * require all seven components to equal a given Pose. The by... selectors set propId and return
 * the same object, so byPositionY().greaterThan(1f) creates a node for component 1 with condition
 * code 1. Each comparison method raises the shared FilterBuilder's nodeCount and points its
 * lastCreated at the node it returns.
 */
package com.meta.spatial.core

/**
 * propId defaults to 0, the value byPositionX sets, and keeps whatever the last selector set,
 * since no comparison method resets it.
 */
class ByPoseFilterOperation(val attrId: Int, var propId: Int = 0, val filterBuilder: FilterBuilder) {

  fun byPositionX(): ByPoseFilterOperation {
    propId = 0
    return this
  }

  fun byPositionY(): ByPoseFilterOperation {
    propId = 1
    return this
  }

  fun byPositionZ(): ByPoseFilterOperation {
    propId = 2
    return this
  }

  fun byOrientationW(): ByPoseFilterOperation {
    propId = 3
    return this
  }

  fun byOrientationX(): ByPoseFilterOperation {
    propId = 4
    return this
  }

  fun byOrientationY(): ByPoseFilterOperation {
    propId = 5
    return this
  }

  fun byOrientationZ(): ByPoseFilterOperation {
    propId = 6
    return this
  }

  /**
   * Ignores propId and tests every component with condition code 0: indices 0 to 2 are translation
   * x, y, z and 3 to 6 are quaternion w, x, y, z.
   */
  fun isEqualTo(value: Pose): ByPoseFilterNode {

    val tx = ByPoseFilterNode(attrId, 0, FilterNodeType.FILTER, filterBuilder)
    tx.withCondition(value.t.x, 0)

    val ty = ByPoseFilterNode(attrId, 1, FilterNodeType.FILTER, filterBuilder)
    ty.withCondition(value.t.y, 0)

    val tz = ByPoseFilterNode(attrId, 2, FilterNodeType.FILTER, filterBuilder)
    tz.withCondition(value.t.z, 0)

    val qw = ByPoseFilterNode(attrId, 3, FilterNodeType.FILTER, filterBuilder)
    qw.withCondition(value.q.w, 0)

    val qx = ByPoseFilterNode(attrId, 4, FilterNodeType.FILTER, filterBuilder)
    qx.withCondition(value.q.x, 0)

    val qy = ByPoseFilterNode(attrId, 5, FilterNodeType.FILTER, filterBuilder)
    qy.withCondition(value.q.y, 0)

    val qz = ByPoseFilterNode(attrId, 6, FilterNodeType.FILTER, filterBuilder)
    qz.withCondition(value.q.z, 0)

    // The leaves are joined by AND nodes into a tree whose root n6 combines n4 = (tx AND ty) AND
    // (tz AND qw) with n5 = (qx AND qy) AND qz.
    val n1 = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    n1.left = tx
    n1.right = ty

    val n2 = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    n2.left = tz
    n2.right = qw

    val n3 = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    n3.left = qx
    n3.right = qy

    val n4 = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    n4.left = n1
    n4.right = n2

    val n5 = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    n5.left = n3
    n5.right = qz

    val n6 = ByPoseFilterNode(attrId, 0, FilterNodeType.AND, filterBuilder)
    n6.left = n4
    n6.right = n5

    // 7 component filters plus 6 AND nodes
    filterBuilder.nodeCount += 13
    // lastCreated is set to the root n6, not to any of the twelve nodes below it.
    filterBuilder.lastCreated = n6
    return n6
  }

  /**
   * The single-component comparisons differ only in the condition code passed to withCondition: 0
   * equal, 1 greater, 2 less, 3 greater-or-equal, 4 less-or-equal.
   */
  fun isEqualTo(value: Float): ByPoseFilterNode {
    val n = ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    n.withCondition(value, 0)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  fun greaterThan(value: Float): ByPoseFilterNode {
    val n = ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    n.withCondition(value, 1)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  fun lessThan(value: Float): ByPoseFilterNode {
    val n = ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    n.withCondition(value, 2)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  fun greaterThanOrEqualTo(value: Float): ByPoseFilterNode {
    val n = ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    n.withCondition(value, 3)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }

  fun lessThanOrEqualTo(value: Float): ByPoseFilterNode {
    val n = ByPoseFilterNode(attrId, propId, FilterNodeType.FILTER, filterBuilder)
    n.withCondition(value, 4)
    filterBuilder.nodeCount += 1
    filterBuilder.lastCreated = n
    return n
  }
}
