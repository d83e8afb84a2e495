/*
 * Read-only holder of an animation track's id, name and length.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
public class AnimationTrack(
    public val id: Int,
    public val name: String,
    public val length: Float
)
