/*
 * Declares a node kind that requires an asset and adds nothing to GLXFNode.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

class GLXFLeafNode(
    entity: Entity,
    transform: GLXFNodeTransform,
    name: String? = null,
    asset: GLXFAsset,
) : GLXFNode(entity, transform, name, asset)
