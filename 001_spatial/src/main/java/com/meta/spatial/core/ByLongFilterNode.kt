/*
 * Filter node on a LONG attribute whose comparison value is kept in the builder's shared list of
 * longs.
 */
package com.meta.spatial.core

public class ByLongFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(FilterNodeType.FILTER, FilterFunctionInfo(AttributePrimitive.LONG.ordinal, attrId), filterBuilder) {
  internal fun withCondition(value: Long, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The size is read before add, so it equals the new value's index; an empty list gives 0.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(value)
  }
}
