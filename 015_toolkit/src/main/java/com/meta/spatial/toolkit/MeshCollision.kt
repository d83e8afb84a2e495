/*
 * Lists the collision modes stored in the hittable attribute of Mesh.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class MeshCollision {
    NoCollision,
    LineTest,
    LineTest_IgnoreVisible,
}
