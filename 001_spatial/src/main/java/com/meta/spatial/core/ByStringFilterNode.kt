/*
 * Stores a string operand for a filter node on a STRING attribute.
 */
package com.meta.spatial.core

class ByStringFilterNode(attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(AttributePrimitive.STRING.ordinal, attrId),
        filterBuilder,
    ) {

  internal fun withCondition(value: String, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // The index is the list size before the add, so the first stored string gets 0.
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.strings.size
    filterBuilder.filterValues.strings.add(value)
  }
}
