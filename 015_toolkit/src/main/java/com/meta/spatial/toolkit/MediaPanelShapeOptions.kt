package com.meta.spatial.toolkit

/** Shape options a media panel accepts (quad, cylinder, equirect 180/360). */
interface MediaPanelShapeOptions : PanelConfigOptionsModifier
