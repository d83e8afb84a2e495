package com.meta.spatial.debugtools

import com.meta.spatial.core.QueryBuilder

/**
 * Query that filters entities by a changed component ID (the first of the given IDs).
 */
internal class ChangedComponentQuery(
    private val componentIds: IntArray,
) : (QueryBuilder) -> Unit {
    override fun invoke(builder: QueryBuilder) {
        // Only the first ID is used. An empty array throws ArrayIndexOutOfBoundsException.
        builder.changed(componentIds[0])
    }
}
