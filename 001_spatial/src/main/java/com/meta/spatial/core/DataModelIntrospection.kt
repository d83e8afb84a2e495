package com.meta.spatial.core

import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility

/**
 * Registers introspection values for the specified DataModel's listener registry sizes.
 *
 * Registers nodes under `/aether/datamodel/listeners/`
 * - `attribute_count`: Registered attribute listeners
 * - `component_count`: Registered component listeners
 * - `event_entity_count`: Entities with event listeners
 * - `delete_count`: Registered delete listeners
 *
 * Also makes sure the DataModel stat counters are registered.
 *
 * @param dm The DataModel to introspect
 * @return List of registered handles; nodes whose registration fails are skipped
 */
public fun registerDataModelListenerIntrospection(dm: DataModel): List<Handle> {
    // Touching the object runs its init block, once per process, so the shared stat nodes exist
    // before the per-DataModel nodes. Later calls do nothing.
    DataModelStatsIntrospection.ensureRegistered()
    // Only successful registrations are added, so the list may hold anywhere from zero to four
    // handles.
    val handles = mutableListOf<Handle>()

    // Attribute listener count
    try {
        // Each register call has its own try, so an IllegalStateException skips only that node and
        // the rest are still attempted. The supplier captures dm and reads it each time the node
        // is sampled.
        handles.add(
            IntrospectionRegistry.register(
                Node(
                    path = "/aether/datamodel/listeners/attribute_count",
                    type = NodeType.Gauge,
                    visibility = Visibility.Debug,
                    description = "Registered attribute listeners",
                    reader = { Value.LongValue(dm.attributeListenerCount()) },
                    unit = "count",
                )
            )
        )
    } catch (_: IllegalStateException) {}

    // Component listener count
    try {
        handles.add(
            IntrospectionRegistry.register(
                Node(
                    path = "/aether/datamodel/listeners/component_count",
                    type = NodeType.Gauge,
                    visibility = Visibility.Debug,
                    description = "Registered component listeners",
                    reader = { Value.LongValue(dm.componentListenerCount()) },
                    unit = "count",
                )
            )
        )
    } catch (_: IllegalStateException) {}

    // Event listener entities count
    try {
        handles.add(
            IntrospectionRegistry.register(
                Node(
                    path = "/aether/datamodel/listeners/event_entity_count",
                    type = NodeType.Gauge,
                    visibility = Visibility.Debug,
                    description = "Entities with event listeners",
                    reader = { Value.LongValue(dm.eventListenerEntityCount()) },
                    unit = "count",
                )
            )
        )
    } catch (_: IllegalStateException) {}

    // Delete listener count
    try {
        handles.add(
            IntrospectionRegistry.register(
                Node(
                    path = "/aether/datamodel/listeners/delete_count",
                    type = NodeType.Gauge,
                    visibility = Visibility.Debug,
                    description = "Registered delete listeners",
                    reader = { Value.LongValue(dm.deleteListenerCount()) },
                    unit = "count",
                )
            )
        )
    } catch (_: IllegalStateException) {}

    // May be empty if every registration threw.
    return handles
}
