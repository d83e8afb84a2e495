/*
 * Restricts a query builder to entities that have the Named component.
 */
package com.meta.spatial.debugtools

import com.meta.spatial.core.QueryBuilder
import com.meta.spatial.toolkit.Named

internal object FindByNameCommandQuery : (QueryBuilder) -> Unit {
    override fun invoke(builder: QueryBuilder) {
        builder.has(Named.id)
    }
}
