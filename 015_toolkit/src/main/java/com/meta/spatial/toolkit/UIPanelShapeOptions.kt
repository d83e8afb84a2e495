package com.meta.spatial.toolkit

/** Shape options a UI panel accepts (quad, cylinder). */
interface UIPanelShapeOptions : PanelConfigOptionsModifier
