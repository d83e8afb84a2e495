/*
 * Holds cylinder panel shape values immutably, and either builds a new CylinderConfigOptions2 from
 * them or writes them onto an existing one.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
public data class CylinderConfigOptions2Element(
    val radius: Float = 1f,
    val height: Float = 0.75f,
    val width: Float = 1f,
    val pivotOffsetHeight: Float = 0.5f,
    val pivotOffsetWidth: Float = 0.5f
) : PanelConfigOptions2Element<CylinderConfigOptions2>() {

    override fun create(): CylinderConfigOptions2 {
        return CylinderConfigOptions2(radius, height, width, pivotOffsetHeight, pivotOffsetWidth)
    }

    /**
     * Overwrites the node's five shape fields in place rather than building a new node, and
     * touches no other field.
     */
    override fun update(node: CylinderConfigOptions2) {
        node.also {
            it.radius = radius
            it.height = height
            it.width = width
            it.pivotOffsetHeight = pivotOffsetHeight
            it.pivotOffsetWidth = pivotOffsetWidth
        }
    }
}
