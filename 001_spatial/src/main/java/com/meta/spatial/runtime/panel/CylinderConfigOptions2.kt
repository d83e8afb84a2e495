package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.PanelShapeType

/** Represents a CYLINDER shaped panel; width is the arc length along the cylinder. */
@SpatialSDKExperimentalAPI
public data class CylinderConfigOptions2(
    var radius: Float = 1f,
    var height: Float = 0.75f,
    var width: Float = 1f,
    var pivotOffsetHeight: Float = 0.5f,
    var pivotOffsetWidth: Float = 0.5f,
) : GeometryConfigOptions2(PanelShapeType.CYLINDER)
