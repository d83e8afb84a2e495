package com.meta.spatial.isdk.handles

/**
 * Animation actions to apply to resize corner during state transitions.
 * @property alphaAnimation Optional alpha fade animation.
 * @property thicknessAnimation Optional thickness animation.
 */
data class ResizeCornerTransitionActions(
    val alphaAnimation: PanelHandleAnimation?,
    val thicknessAnimation: PanelHandleAnimation?,
)
