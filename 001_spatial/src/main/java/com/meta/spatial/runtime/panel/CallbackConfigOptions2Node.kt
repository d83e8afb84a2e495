package com.meta.spatial.runtime.panel

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.PanelSceneObject

/** Callbacks run by the panel; [onPanelCreation] runs once the panel has been created. */
@SpatialSDKExperimentalAPI
public data class CallbackConfigOptions2(
    var onPanelCreation: ((scene: PanelSceneObject, panelEntity: Entity) -> Unit)? = null,
) : PanelConfigOptions2.Node()
