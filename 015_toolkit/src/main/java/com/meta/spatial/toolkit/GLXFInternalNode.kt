package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

/**
 * A GLXF node that has children. [childrenIndices] holds the children's indices in the GLXF node
 * list and [children] the child nodes in JSON order; [root] is false once the node is reached as
 * another node's child.
 */
class GLXFInternalNode(
    entity: Entity,
    transform: GLXFNodeTransform,
    name: String? = null,
    asset: GLXFAsset = GLXFAsset.nullGLXFAsset(),
) : GLXFNode(entity, transform, name, asset) {
  val childrenIndices: MutableSet<Int> = mutableSetOf()
  var children: MutableList<GLXFNode> = mutableListOf()
  var root: Boolean = true
}
