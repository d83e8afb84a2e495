package com.meta.spatial.core

/** A Vector3 filter node that evalutates a comparison between a Vector3 attribute and a float value. */
public class ByVector3FilterNode(
    attrId: Int,
    propId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder,
) :
    FilterNode(
        filterNodeType,
        FilterFunctionInfo(AttributePrimitive.VECTOR3.ordinal, attrId, propId),
        filterBuilder,
    ) {

  internal fun withCondition(value: Float, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The size is read before the add, so the index names this value's own slot: with three floats
    // stored, it records 3.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
  }
}
