package com.meta.spatial.core

/**
 * Special filter node class for unpacking UUID, storing msb and lsb separately.
 */
public class ByUUIDFilterNode(
    attrId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder
) : FilterNode(
    type = filterNodeType,
    filterFunctionInfo = FilterFunctionInfo(attrType = AttributePrimitive.UUID.ordinal, attrId = attrId),
    filterBuilder = filterBuilder
) {
    // Set the msb to the left node of our UUID filter node
    // Think of left and right as filter halves such that the left is the msb and the right is the lsb.
    internal fun setMsb(msb: Long) {
        // Both halves must be attached before this runs, or it throws IllegalStateException.
        if (left == null) {
            throw IllegalStateException("Illegal filter node state")
        } else {
            // propId 0 marks the most significant half and 1 the least; contId 0 makes both halves
            // exact-equality checks.
            left?.filterFunctionInfo!!.propId = 0
            left?.filterFunctionInfo!!.contId = 0
            // The index is taken before the add, so it names the slot msb is stored in.
            left?.filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
            filterBuilder.filterValues.longs.add(msb)
        }
    }

    // Set the lsb to the right node of our UUID filter node
    // Think of left and right as filter halves such that the left is the msb and the right is the lsb.
    internal fun setLsb(lsb: Long) {
        if (right == null) {
            throw IllegalStateException("Illegal filter node state")
        } else {
            right?.filterFunctionInfo!!.propId = 1
            right?.filterFunctionInfo!!.contId = 0
            right?.filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
            filterBuilder.filterValues.longs.add(lsb)
        }
    }
}
