/*
 * Abstract node type for panel layout options; it adds nothing to PanelConfigOptions2.Node.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI public abstract class LayoutOptions : PanelConfigOptions2.Node()
