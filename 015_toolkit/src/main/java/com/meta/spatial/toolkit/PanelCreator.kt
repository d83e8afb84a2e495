package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.PanelSceneObject

/**
 * A [PanelRegistration] that is set up only from a panel creator function.
 */
class PanelCreator(registrationId: Int, panelCreator: (Entity) -> PanelSceneObject?) :
    PanelRegistration(registrationId, {}) {
        // The base class gets an empty block; the creator is assigned here instead.
        init {
            this.panelCreator = panelCreator
        }
}
