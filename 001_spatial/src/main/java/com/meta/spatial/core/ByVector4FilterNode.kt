package com.meta.spatial.core

/** A Vector4 filter node that evalutates a comparison between a Vector4 attribute and a float value. */
public class ByVector4FilterNode(
    attrId: Int,
    propId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder,
) :
    FilterNode(
        filterNodeType,
        FilterFunctionInfo(AttributePrimitive.VECTOR4.ordinal, attrId, propId),
        filterBuilder,
    ) {
  internal fun withCondition(value: Float, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The size is read before the add, so the index names this value's own slot: 5 when five
    // floats precede it.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
  }
}
