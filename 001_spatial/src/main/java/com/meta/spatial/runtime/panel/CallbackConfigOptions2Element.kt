/*
 * Element carrying an optional panel-creation callback: create wraps it in a new
 * CallbackConfigOptions2 node, and update overwrites an existing node's callback.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.PanelSceneObject

@SpatialSDKExperimentalAPI
public data class CallbackConfigOptions2Element(
    public val onPanelCreation: ((scene: PanelSceneObject, panelEntity: Entity) -> Unit)? = null,
) : PanelConfigOptions2Element<CallbackConfigOptions2>() {

  override fun create(): CallbackConfigOptions2 {
    return CallbackConfigOptions2(onPanelCreation)
  }

  override fun update(node: CallbackConfigOptions2) {
    // A null callback here clears any callback set earlier on the node.
    node.onPanelCreation = onPanelCreation
  }
}
