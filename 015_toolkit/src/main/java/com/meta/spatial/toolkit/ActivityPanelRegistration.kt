package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * Associates an activity with a specific PanelRegistration
 *
 * @param registrationId Unique IDs for this registration
 * @param classIdCreator Function to provide which activity class is used for a particular Entity.
 * @param settingsCreator Function to provide PanelSettings for a particular Entity.
 * @param panelSetup called after the panel has been constructed. By default, does nothing.
 */
class ActivityPanelRegistration(
    registrationId: Int,
    private val classIdCreator: (Entity) -> Class<*>,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetup: (panelSceneObject: PanelSceneObject, entity: Entity) -> Unit = { _, _ -> },
) :
    PanelRegistration(
        registrationId,
        {},
    ) {

  // The base class is given an empty creator, so panels for this registration come only from this
  // override.
  override fun panelCreator(
      scene: Scene,
      spatialContext: SpatialContext
  ): (Entity) -> PanelSceneObject {
    // Runs once per entity, so each panel gets its own class and settings from the two creators.
    return { ent ->
      val classId = classIdCreator(ent)
      val panelSettings = settingsCreator(ent)
      val panel =
          PanelSceneObject(
              scene,
              spatialContext,
              classId,
              ent,
              panelSettings.toPanelConfigOptions(),
          )
      // Runs after the panel is constructed and before it is returned.
      panelSetup(panel, ent)
      panel
    }
  }
}
