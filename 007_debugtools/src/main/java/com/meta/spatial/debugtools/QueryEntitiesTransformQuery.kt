package com.meta.spatial.debugtools

import com.meta.spatial.core.QueryBuilder
import com.meta.spatial.toolkit.Transform

/**
 * Query for all entities with a Transform component.
 */
internal object QueryEntitiesTransformQuery : (QueryBuilder) -> Unit {
    /**
     * Presence of Transform is the only condition; no other entity is excluded.
     */
    override fun invoke(builder: QueryBuilder) {
        builder.has(Transform.id)
    }
}
