package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * Interface for panel settings that can be converted to PanelConfigOptions.
 */
interface PanelSettings {
    /**
     * Implementations turn their own fields into a fresh set of panel options.
     */
    fun toPanelConfigOptions(): PanelConfigOptions
}
