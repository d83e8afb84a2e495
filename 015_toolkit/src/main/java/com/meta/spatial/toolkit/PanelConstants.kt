package com.meta.spatial.toolkit

/**
 * Constants for use with panels
 */
object PanelConstants {
    /**
     * [DEFAULT_DP_PER_METER] is the conversion factor between dp (density-independent pixels)
     * and meters.  It is specified in dp/meter.
     */
    const val DEFAULT_DP_PER_METER = 500.0f
}
