/*
 * Forms a binary expression tree: and/or create a parent node through the builder, and generate
 * encodes the tree from the leaves up.
 */
package com.meta.spatial.core

open class FilterNode(
    val type: FilterNodeType,
    val filterFunctionInfo: FilterFunctionInfo? = null,
    val filterBuilder: FilterBuilder,
) {
  var parent: FilterNode? = null
  var left: FilterNode? = null
  var right: FilterNode? = null

  /**
   * Both operands get the new node as their parent, which build needs in order to climb from the
   * last node to the root.
   */
  infix fun and(b: FilterNode): FilterNode {
    val newNode: FilterNode = filterBuilder.createNode(FilterNodeType.AND)
    parent = newNode
    b.parent = newNode
    newNode.left = this
    newNode.right = b
    return newNode
  }

  infix fun or(b: FilterNode): FilterNode {
    val newNode: FilterNode = filterBuilder.createNode(FilterNodeType.OR)
    parent = newNode
    b.parent = newNode
    newNode.left = this
    newNode.right = b
    return newNode
  }

  internal fun count(): Int {
    var cnt = 1
    cnt += this.left?.count() ?: 0
    cnt += this.right?.count() ?: 0
    return cnt
  }

  /**
   * Encodes the children before combining them through Filter. NOT uses only left, FILTER leaves
   * need filterFunctionInfo, and a missing child or info throws NullPointerException.
   */
  internal fun generate(filterValues: FilterValues): IntArray {
    return when (this.type) {
      FilterNodeType.AND -> Filter.and(*arrayOf(left!!.generate(filterValues), right!!.generate(filterValues)))
      FilterNodeType.OR -> Filter.or(*arrayOf(left!!.generate(filterValues), right!!.generate(filterValues)))
      FilterNodeType.NOT -> Filter.not(left!!.generate(filterValues))
      FilterNodeType.FILTER -> Filter.condition(filterFunctionInfo!!)
    }
  }
}
