/*
 * Filter node for int-typed attributes, also reused by boolean and enum filters, whose value is
 * appended to the builder's ints list.
 */
package com.meta.spatial.core

class ByIntFilterNode internal constructor(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(
            AttributePrimitive.INT.ordinal,
            attrId,
        ),
        filterBuilder,
    ) {
  internal fun withCondition(value: Int, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The index is taken before the add, so it points at this value.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.ints.size
    filterBuilder.filterValues.ints.add(value)
  }
}
