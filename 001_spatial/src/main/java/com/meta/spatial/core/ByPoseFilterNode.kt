/*
 * Filter node on one property, propId, of a POSE attribute. withCondition appends a float to the
 * builder's shared list of floats and stores its index and the condition code.
 */
package com.meta.spatial.core

public class ByPoseFilterNode(
    attrId: Int,
    propId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder,
) :
    FilterNode(
        filterNodeType,
        FilterFunctionInfo(AttributePrimitive.POSE.ordinal, attrId, propId),
        filterBuilder,
    ) {
  internal fun withCondition(value: Float, contId: Int) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
  }
}
