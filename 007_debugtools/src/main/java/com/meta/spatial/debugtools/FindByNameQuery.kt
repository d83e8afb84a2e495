/*
 * Restricts a query to entities carrying a Named component, without filtering on the name's value.
 */
package com.meta.spatial.debugtools

import com.meta.spatial.core.QueryBuilder
import com.meta.spatial.toolkit.Named

/**
 * Query for entities by name.
 */
internal object FindByNameQuery : (QueryBuilder) -> Unit {
    override fun invoke(builder: QueryBuilder) {
        builder.has(Named.id)
    }
}
