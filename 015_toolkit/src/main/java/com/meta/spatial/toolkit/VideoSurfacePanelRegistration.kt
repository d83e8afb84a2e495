/*
 * Registers a panel whose creator builds a PanelSceneObject from per-entity media settings, passes
 * its Surface straight to a consumer, then runs an optional setup hook.
 */
package com.meta.spatial.toolkit

import android.view.Surface
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

internal class VideoSurfacePanelRegistration(
    registrationId: Int,
    private val surfaceConsumer: (entity: Entity, surface: Surface) -> Unit,
    private val settingsCreator: (Entity) -> MediaPanelSettings,
    private val panelSetup: ((PanelSceneObject, Entity) -> Unit) = { _, _ -> },
) : PanelRegistration(registrationId, {}) {

  override fun panelCreator(
      scene: Scene,
      spatialContext: SpatialContext
  ): (entity: Entity) -> PanelSceneObject {
    // The order for each entity is settings, scene object, surface handoff, then panelSetup, which
    // by default does nothing. The returned object is the new panel.
    return { ent: Entity ->
      val panelSettings = settingsCreator(ent)
      val newPanelSceneObject =
          PanelSceneObject(scene, ent, panelSettings.toPanelConfigOptions())
      // Directly give the surface to the implementer
      surfaceConsumer(ent, newPanelSceneObject.surface)
      panelSetup(newPanelSceneObject, ent)
      newPanelSceneObject
    }
  }
}
