package com.meta.spatial.debugtools

import com.meta.spatial.core.QueryBuilder
import com.meta.spatial.toolkit.Transform

/**
 * Query for all entities with a Transform component, used for scene snapshots.
 */
internal object SnapshotTransformQuery : (QueryBuilder) -> Unit {
    /**
     * Same filter as QueryEntitiesTransformQuery, kept as a separate object for snapshots.
     */
    override fun invoke(builder: QueryBuilder) {
        builder.has(Transform.id)
    }
}
