package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.PanelShapeType

/** Options for configuring an equirect panel's shape. Used to create a panel from PanelConfigOptions2. */
@SpatialSDKExperimentalAPI
public data class EquirectConfigOptions2(
    /** The radius of the sphere in world units. default: 300 */
    var radius: Float = 300f,

    /**
     * Horizontal angle of the equirect panel in radians. By default, the equirect is fully covered
     * with no black screen. default: (2PI)
     */
    var horizontalAngle: Float = 6.2831853f,

    /**
     * Upper vertical angle of the equirect panel in radians. By default, the equirect is fully
     * covered with no black screen. default: (PI / 2)
     */
    var upperVerticalAngle: Float = 1.5707963f,

    /**
     * Lower vertical angle of the equirect panel in radians. By default, the equirect is fully
     * covered with no black screen. default: (-PI / 2)
     */
    var lowerVerticalAngle: Float = -1.5707963f,

    /** The pivot offset of the panel along the height (Y axis). */
    var pivotOffsetHeight: Float = 0.5f,

    /** The pivot offset of the panel along the width (X axis). */
    var pivotOffsetWidth: Float = 0.5f
) : GeometryConfigOptions2(PanelShapeType.EQUIRECT)
