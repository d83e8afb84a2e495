/*
 * Joins two option sets into one PanelConfigOptions2 without flattening them: any and all check
 * both sides, and lookups by node type prefer inner, so inner's settings shadow outer's.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

/**
 * Represents a combination of two [PanelConfigOptions2] instances where [outer] serves as the base configuration that is overridden by the [inner] configuration.
 */

@SpatialSDKExperimentalAPI
public class CombinedPanelConfigOptions2(
    internal val outer: PanelConfigOptions2,
    internal val inner: PanelConfigOptions2
) : PanelConfigOptions2 {

    override fun any(predicate: (PanelConfigOptions2Element<PanelConfigOptions2.Node>) -> Boolean): Boolean {
        return outer.any(predicate) || inner.any(predicate)
    }

    override fun all(predicate: (PanelConfigOptions2Element<PanelConfigOptions2.Node>) -> Boolean): Boolean {
        return outer.all(predicate) && inner.all(predicate)
    }

    override operator fun <R : PanelConfigOptions2.Node> get(type: Class<R>): R? {
        // Outer supplies a node only when inner lacks that type; if both hold a
        // CallbackConfigOptions2, inner's is returned.
        return inner[type] ?: outer[type]
    }

    override fun equals(other: Any?): Boolean {
        // Order matters, so swapping outer and inner gives an unequal object.
        return (other is CombinedPanelConfigOptions2 &&
                outer == other.outer && inner == other.inner)
    }

    override fun hashCode(): Int {
        return outer.hashCode() + 31 * inner.hashCode()
    }
}
