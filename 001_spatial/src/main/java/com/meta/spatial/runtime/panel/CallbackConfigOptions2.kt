/*
 * Extensions that attach a panel-creation callback to a PanelConfigOptions2 and read it back.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.PanelSceneObject

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.onPanelCreation(
    onPanelCreation: ((scene: PanelSceneObject, panelEntity: Entity) -> Unit)?
): PanelConfigOptions2 {
  return this.then(CallbackConfigOptions2Element(onPanelCreation))
}

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.onPanelCreation(): ((scene: PanelSceneObject, panelEntity: Entity) -> Unit)? {
  // Yields null both when the options hold no CallbackConfigOptions2 node and when that node's
  // stored callback is null.
  return get(CallbackConfigOptions2::class.java)?.onPanelCreation
}
