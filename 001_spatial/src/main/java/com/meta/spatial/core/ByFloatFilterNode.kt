package com.meta.spatial.core

class ByFloatFilterNode internal constructor(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(
            AttributePrimitive.FLOAT.ordinal,
            attrId,
        ),
        filterBuilder,
    ) {
  /*
   * internal function which sets the values and conditions for a float
   * node. Can allow an optional epsilon value
   */
  internal fun withCondition(value: Float, contId: Int, epsilon: Float = 0.00001f) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(value)
    // Epsilon is appended right after the value, so propId is always contValueIndex + 1, and every
    // float condition takes two slots.
    filterFunctionInfo!!.propId = filterBuilder.filterValues.floats.size
    filterBuilder.filterValues.floats.add(epsilon)
  }
}
