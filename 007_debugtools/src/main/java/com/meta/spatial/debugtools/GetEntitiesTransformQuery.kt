/*
 * Restricts a query builder to entities carrying a Transform component, whatever other components
 * they have.
 */
package com.meta.spatial.debugtools

import com.meta.spatial.core.QueryBuilder
import com.meta.spatial.toolkit.Transform

internal object GetEntitiesTransformQuery : (QueryBuilder) -> Unit {
    override fun invoke(builder: QueryBuilder) {
        builder.has(Transform.id)
    }
}
