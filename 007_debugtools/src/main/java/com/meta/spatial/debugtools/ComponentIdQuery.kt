package com.meta.spatial.debugtools

import com.meta.spatial.core.QueryBuilder

/**
 * Query that filters entities by a specific component ID.
 */
internal class ComponentIdQuery(
    private val componentId: Int,
) : (QueryBuilder) -> Unit {
    override fun invoke(builder: QueryBuilder) {
        // Only presence of the component is checked, not its values.
        builder.has(componentId)
    }
}
