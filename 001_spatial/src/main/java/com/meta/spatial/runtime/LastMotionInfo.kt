package com.meta.spatial.runtime

/** Last pointer position and press state a controller left on a panel (PanelInputListener). */
internal data class LastMotionInfo(
    val lastX: Float,
    val lastY: Float,
    val pressed: Boolean,
    val downTime: Long,
)
