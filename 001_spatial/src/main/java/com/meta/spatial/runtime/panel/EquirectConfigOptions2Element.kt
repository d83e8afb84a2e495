/*
 * Holds equirect shape values immutably, with the same defaults as EquirectConfigOptions2, and
 * either builds a new EquirectConfigOptions2 or writes the values onto an existing one.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
public data class EquirectConfigOptions2Element(
    val radius: Float = 300f,
    val horizontalAngle: Float = 6.2831853f,
    val upperVerticalAngle: Float = 1.5707963f,
    val lowerVerticalAngle: Float = -1.5707963f,
    val pivotOffsetHeight: Float = 0.5f,
    val pivotOffsetWidth: Float = 0.5f
) : PanelConfigOptions2Element<EquirectConfigOptions2>() {

    override fun create(): EquirectConfigOptions2 {
        // Arguments are positional and must follow the constructor's order, since swapped values
        // of the same type would still compile but land in the wrong fields.
        return EquirectConfigOptions2(
            radius,
            horizontalAngle,
            upperVerticalAngle,
            lowerVerticalAngle,
            pivotOffsetHeight,
            pivotOffsetWidth)
    }

    /**
     * Changes the given node in place rather than replacing it.
     */
    override fun update(node: EquirectConfigOptions2) {
        node.also {
            it.radius = radius
            it.horizontalAngle = horizontalAngle
            it.upperVerticalAngle = upperVerticalAngle
            it.lowerVerticalAngle = lowerVerticalAngle
            it.pivotOffsetHeight = pivotOffsetHeight
            it.pivotOffsetWidth = pivotOffsetWidth
        }
    }
}
