/*
 * Describes how a frame is split between views, as fractions of the frame: the second view is
 * offset by the view2Offset values and each view is scaled by the viewScale values.
 */
package com.meta.spatial.runtime

public enum class StereoMode(
    public val view2OffsetX: Float,
    public val view2OffsetY: Float,
    public val viewScaleX: Float,
    public val viewScaleY: Float,
) {
    None(0f, 0f, 1f, 1f),
    /**
     * In LeftRight each view is half the width, and the second view starts at x = 0.5.
     */
    LeftRight(.5f, 0f, .5f, 1f),
    UpDown(0f, .5f, 1f, .5f),
    MonoLeft(0f, 0f, 0.5f, 1f),
    MonoUp(0f, 0f, 1f, 0.5f),
}
