/*
 * The kinds a node can declare; each Node and NodeMetadata carries one.
 */
package com.meta.spatial.introspection

enum class NodeType {
    Counter,

    Gauge,

    Info,

    Text,
}
