package com.meta.spatial.core

/**
 * Query node class for filtering on Time primitive attributes.
 * Conditions that define requirements (>, <, ==, etc.) for the
 * attribute are set through withCondition.
 */
public class ByTimeAttributeFilterNode(
    public val attrId: Int,
    filterBuilder: FilterBuilder
) : FilterNode(
    type = FilterNodeType.FILTER,
    filterFunctionInfo = FilterFunctionInfo(attrType = AttributePrimitive.TIME.ordinal, attrId = attrId),
    filterBuilder = filterBuilder
) {
    // contId: 0 equals, 1 greater than, 2 less than, 3 greater than or equal, 4 less than or equal
    internal fun withCondition(value: Long, contId: Int) {
        filterFunctionInfo!!.contId = contId
        // The index is read before the add, so it points at the slot the value lands in; with 3
        // longs already stored, it is 3.
        filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
        filterBuilder.filterValues.longs.add(value)
    }
}
