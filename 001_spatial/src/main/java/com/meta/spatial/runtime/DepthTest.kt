package com.meta.spatial.runtime

/** The `encoding` value is passed, not the ordinal, as with [DepthWrite]. */
public enum class DepthTest(val encoding: Int) {
    ENABLE(0x1),
    DISABLE(0x2),
}
