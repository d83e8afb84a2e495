package com.meta.spatial.introspection

/**
 * A single exposed introspection node.
 *
 * @param reader Returns the current value.
 */
data class Node(
    val path: String,
    val type: NodeType,
    val visibility: Visibility = Visibility.Debug,
    val description: String,
    val reader: () -> Value,
    val unit: String? = null,
) {
    /** Static descriptor of this node. Excludes the live reader. */
    fun toMetadata(): NodeMetadata =
        NodeMetadata(
            path = path,
            type = type,
            visibility = visibility,
            description = description,
            unit = unit,
        )
}
