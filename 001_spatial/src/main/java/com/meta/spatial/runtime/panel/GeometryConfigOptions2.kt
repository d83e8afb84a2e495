package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.PanelShapeType

/**
 * Base node for a panel's geometry ([QuadConfigOptions2], [CylinderConfigOptions2],
 * [EquirectConfigOptions2]); a chain holds at most one geometry, the innermost set.
 */
@SpatialSDKExperimentalAPI
public abstract class GeometryConfigOptions2(public val shapeType: PanelShapeType) :
    PanelConfigOptions2.Node()
