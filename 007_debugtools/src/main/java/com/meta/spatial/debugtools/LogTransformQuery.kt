package com.meta.spatial.debugtools

import com.meta.spatial.core.QueryBuilder
import com.meta.spatial.toolkit.Transform

// Query for all entities with a Transform component, used for periodic logging
internal object LogTransformQuery : (QueryBuilder) -> Unit {
    /**
     * Counts every Transform entity; the periodic log prints this count twice.
     */
    override fun invoke(builder: QueryBuilder) {
        builder.has(Transform.id)
    }
}
