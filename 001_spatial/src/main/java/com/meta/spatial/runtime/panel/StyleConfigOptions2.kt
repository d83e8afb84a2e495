/*
 * Mutable style settings node; its three fields are var so an element can overwrite them in place.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
data class StyleConfigOptions2(
    var themeResourceId: Int = 0,
    var enableTransparent: Boolean = true,
    var includeGlass: Boolean = false,
) : PanelConfigOptions2.Node()
