package com.meta.spatial.toolkit

/** Display (resolution) options a media panel accepts (pixels). */
interface MediaPanelDisplayOptions : PanelConfigOptionsModifier
