package com.meta.spatial.toolkit

import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * Defines a panel that renders an Android xml layout chosen for its entity.
 *
 * @param registrationId a unique identifier of this registration.
 * @param layoutIdCreator a lambda which should return the Android layout-id of the xml layout file
 *   that will render that panel.
 * @param settingsCreator a lambda which produces settings for the PanelSceneObject.
 * @param panelSetupWithRootView called with the panel's root view, the created PanelSceneObject and
 *   its entity once the panel has been created. Optional.
 */
public class LayoutXMLPanelRegistration(
    registrationId: Int,
    private val layoutIdCreator: (Entity) -> Int,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetupWithRootView:
        (view: View, panelObj: PanelSceneObject, entity: Entity) -> Unit =
        { _, _, _ ->
        },
) : PanelRegistration(registrationId, {}) {
  override fun panelCreator(
      scene: Scene,
      spatialContext: SpatialContext,
  ): (Entity) -> PanelSceneObject? {
    // The declared type allows null, but this lambda always returns a panel or throws.
    return { ent ->
      val layoutId = layoutIdCreator(ent)
      val panelSettings = settingsCreator(ent)
      val panelObj =
          PanelSceneObject(
              scene,
              spatialContext,
              layoutId,
              panelEntity = ent,
              config = panelSettings.toPanelConfigOptions(),
          )
      // A null rootView fails fast with IllegalArgumentException naming the entity and layout id.
      // The setup callback therefore never receives null.
      val rootView =
          requireNotNull(panelObj.rootView) {
            "Panel rootView is null for entity $ent with layoutId $layoutId. Something has failed in creation of PanelDisplay."
          }
      // Setup runs after the root view is confirmed, so callbacks can look up child views.
      panelSetupWithRootView(rootView, panelObj, ent)
      panelObj
    }
  }
}
