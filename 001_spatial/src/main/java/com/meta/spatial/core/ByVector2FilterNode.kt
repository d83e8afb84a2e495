package com.meta.spatial.core

/**
 * Query node class for filtering on VECTOR2 primitive attributes.
 * You will have the option of filtering by property and/or
 * setting conditions through withCondition that define
 * requirements (>, <, ==, etc.) for each attribute.
 */
public class ByVector2FilterNode(
    attrId: Int,
    propId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder
) : FilterNode(
    type = filterNodeType,
    filterFunctionInfo = FilterFunctionInfo(attrType = AttributePrimitive.VECTOR2.ordinal, attrId = attrId, propId = propId),
    filterBuilder = filterBuilder
) {
    // contId: 0 equals, 1 greater than, 2 less than, 3 greater than or equal, 4 less than or equal
    internal fun withCondition(value: Float, contId: Int) {
        filterFunctionInfo!!.contId = contId
        // Floats go to their own list, apart from longs; the index is read before the add, so with
        // 2 floats stored it is 2.
        filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.floats.size
        filterBuilder.filterValues.floats.add(value)
    }
}
