package com.meta.spatial.toolkit

import android.content.Intent
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * Defines a panel that launches the [Intent] produced for its entity.
 *
 * @param registrationId a unique identifier of this registration.
 * @param intentCreator a lambda which should construct the Intent that will launch the desired
 *   Activity.
 * @param settingsCreator a lambda which produces settings for the PanelSceneObject.
 * @param panelSetup called with the created panel and its entity. Optional.
 */
public class IntentPanelRegistration(
    registrationId: Int,
    private val intentCreator: (Entity) -> Intent,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetup: (PanelSceneObject, Entity) -> Unit = { _, _ -> },
) : PanelRegistration(registrationId, {}) {
  // The base class receives an empty lambda because panel creation is fully supplied here.
  override public fun panelCreator(
      scene: Scene,
      spatialContext: SpatialContext,
  ): (Entity) -> PanelSceneObject {
    // The creators run again for each entity, so every panel gets its own intent and settings.
    return { ent ->
      val intent = intentCreator(ent)
      val panelSettings = settingsCreator(ent)
      val panelObj =
          PanelSceneObject(
              scene,
              spatialContext,
              intent,
              panelEntity = ent,
              config = panelSettings.toPanelConfigOptions(),
          )
      // Runs only after the PanelSceneObject is fully constructed, so setup can act on a live
      // panel.
      panelSetup(panelObj, ent)
      panelObj
    }
  }
}
