package com.meta.spatial.core

import java.util.UUID

public class ByUUIDFilterOperation(
    public val attrId: Int,
    public val filterBuilder: FilterBuilder
) {
    // Relevant note for this method: order matters. The isEqualTo() method sets the msb filter and then the lsb.
    // it is important that those two things are set in this order otherwise the logic of matching the filters
    // with the correct values passed into the filter values will be wrong.
    public infix fun isEqualTo(value: UUID): ByUUIDFilterNode {
        // The AND root means the UUID matches only when both 64-bit halves match.
        return ByUUIDFilterNode(attrId, FilterNodeType.AND, filterBuilder).apply {
            left = ByUUIDFilterNode(attrId, FilterNodeType.FILTER, filterBuilder)
            right = ByUUIDFilterNode(attrId, FilterNodeType.FILTER, filterBuilder)
            setMsb(value.mostSignificantBits)
            setLsb(value.leastSignificantBits)
        }.also {
            // An AND root with two FILTER children is three nodes, hence three.
            filterBuilder.nodeCount += 3
            filterBuilder.lastCreated = it
        }
    }
}
