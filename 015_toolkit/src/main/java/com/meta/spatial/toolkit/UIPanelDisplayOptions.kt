package com.meta.spatial.toolkit

/** Display (resolution) options a UI panel accepts (dp, dp per meter, screen fraction). */
interface UIPanelDisplayOptions : PanelConfigOptionsModifier
