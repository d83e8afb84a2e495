package com.meta.spatial.debugtools

import com.meta.spatial.core.QueryBuilder

/**
 * Query that filters entities by one or more component IDs.
 */
internal class ComponentIdsQuery(
    private val componentIds: IntArray,
) : (QueryBuilder) -> Unit {
    override fun invoke(builder: QueryBuilder) {
        // Spreads the array so each ID goes to has() as a separate argument.
        builder.has(*componentIds)
    }
}
