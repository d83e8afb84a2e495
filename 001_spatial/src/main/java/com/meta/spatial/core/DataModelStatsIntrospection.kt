package com.meta.spatial.core

import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility

/**
 * Register driver introspection values for DataModel stat counters.
 *
 * Registers the following nodes under `/aether/datamodel/stats/`:
 * - `component_gets`: Component get operations
 * - `component_sets`: Component set operations
 * - `component_set_skips`: Component set skips (no change)
 * - `cache_checks`: Component cache checks
 * - `cache_hits`: Component cache hits
 * - `reset_count`: DataModel reset count
 *
 * All nodes are registered once, when this object is first initialized.
 */
internal object DataModelStatsIntrospection {
    /**
     * A Kotlin object's init runs once, on first access to the object, so these nodes are
     * registered once however often ensureRegistered is called.
     */
    init {
        // Suppliers read the globals when sampled, not when registered. toLong() keeps the ULong
        // bits, so a count of 2^63 or more would read as negative, e.g. 2^63 reads as
        // Long.MIN_VALUE.
        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/stats/component_gets",
                type = NodeType.Counter,
                visibility = Visibility.Debug,
                description = "Component get operations",
                reader = { Value.LongValue(DM_Stats_ComponentGets.toLong()) },
                unit = "count",
            )
        )

        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/stats/component_sets",
                type = NodeType.Counter,
                visibility = Visibility.Debug,
                description = "Component set operations",
                reader = { Value.LongValue(DM_Stats_ComponentSets.toLong()) },
                unit = "count",
            )
        )

        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/stats/component_set_skips",
                type = NodeType.Counter,
                visibility = Visibility.Debug,
                description = "Component set skips (no change)",
                reader = { Value.LongValue(DM_Stats_ComponentSetSkips.toLong()) },
                unit = "count",
            )
        )

        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/stats/cache_checks",
                type = NodeType.Counter,
                visibility = Visibility.Debug,
                description = "Component cache checks",
                reader = { Value.LongValue(DM_Stats_ComponentCacheChecks.toLong()) },
                unit = "count",
            )
        )

        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/stats/cache_hits",
                type = NodeType.Counter,
                visibility = Visibility.Debug,
                description = "Component cache hits",
                reader = { Value.LongValue(DM_Stats_ComponentCacheSuccess.toLong()) },
                unit = "count",
            )
        )

        // The reset count is already a Long, so no conversion is needed.
        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/stats/reset_count",
                type = NodeType.Counter,
                visibility = Visibility.Debug,
                description = "DataModel reset count",
                reader = { Value.LongValue(DM_Stats_Reset_Count) },
                unit = "count",
            )
        )
    }

    /**
     * Forces the [DataModelStatsIntrospection]'s static initializer to execute,
     * thereby registering all DataModel statistics introspection nodes.
     *
     * This is called automatically by [registerDataModelListenerIntrospection] to ensure that DM
     * stats are available whenever listener introspection is enabled for a DataModel.
     */
    @Suppress("EmptyMethod")
    fun ensureRegistered() {}
}
