package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

/**
 * Represents a node in a GLXF scene.
 *
 * @param entity The Entity associated with this node.
 * @param transform The transformation of the node.
 * @param name The name of the GLXFNode. This is an optional field
 * @param asset The asset that this node belongs to.
 */
open class GLXFNode(
    val entity: Entity,
    internal var transform: GLXFNodeTransform,
    var name: String? = null,
    @property:Suppress("PropertyName") internal var asset: GLXFAsset = GLXFAsset.nullGLXFAsset(),
)
