/*
 * Depth-write modes, each carrying an integer encoding.
 */
package com.meta.spatial.runtime

public enum class DepthWrite(val encoding: Int) {
    ENABLE(0x1),
    DISABLE(0x2),
}
