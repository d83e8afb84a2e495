/*
 * Filter node for an entity-typed attribute whose compared value lives in the builder's shared
 * longs list, referenced by index.
 */
package com.meta.spatial.core

class ByEntityAttributeFilterNode internal constructor(val attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(
            AttributePrimitive.ENTITY.ordinal,
            attrId,
        ),
        filterBuilder,
    ) {
  internal fun withCondition(value: Long, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The size is read before the add, so if longs holds 3 entries the value lands at index 3.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(value)
  }
}
