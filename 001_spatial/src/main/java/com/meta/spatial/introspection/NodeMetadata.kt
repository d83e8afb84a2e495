/*
 * Static node descriptor built by Node.toMetadata, with the live reader left out.
 */
package com.meta.spatial.introspection

data class NodeMetadata(
    val path: String,
    val type: NodeType,
    val visibility: Visibility,
    val description: String,
    val unit: String?,
)
