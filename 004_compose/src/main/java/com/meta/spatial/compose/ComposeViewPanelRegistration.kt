/*
 * Creates spatial panels whose content is a Jetpack Compose view. For each entity, the returned
 * creator builds panel settings and a PanelSceneObject whose raw view comes from the supplied
 * Compose factory, with the app activity's lifecycle attached. It then confirms the panel's root
 * view is that ComposeView and passes it, the panel and the entity to the setup callback.
 */
package com.meta.spatial.compose

import android.content.Context
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.PanelSettings
import com.meta.spatial.toolkit.SpatialActivityManager

/**
 * The settings creator runs once per panel creation. The view factory is called from the panel's
 * rawViewCreator with the Context the panel supplies. The setup callback defaults to doing
 * nothing.
 */
class ComposeViewPanelRegistration(
    registrationId: Int,
    private val composeViewCreator: (ent: Entity, context: Context) -> ComposeView,
    private val settingsCreator: (ent: Entity) -> PanelSettings,
    private val panelSetupWithComposeView:
        (
        view: ComposeView,
        panel: PanelSceneObject,
        entity: Entity,
    ) -> Unit =
        { _, _, _ ->
        },
) : PanelRegistration(
        registrationId,
        // No-op setup; panel creation is handled by the panelCreator override
        {},
    ) {
  // The composition is disposed when the view tree's lifecycle is destroyed, so the activity
  // lifecycle is attached before the view is returned. requireNotNull throws
  // IllegalArgumentException if the root view is not a ComposeView, so setup only ever receives a
  // ComposeView, after the panel is fully constructed.
  override fun panelCreator(
      scene: Scene,
      spatialContext: SpatialContext,
  ): (Entity) -> PanelSceneObject = { ent ->
    val panelSettings = settingsCreator(ent)
    val panel =
        PanelSceneObject(
            scene = scene,
            spatialContext = spatialContext,
            entity = ent,
            panelConfigOptions = panelSettings.toPanelConfigOptions(),
            rawViewCreator = { context ->
              val composeView = composeViewCreator(ent, context)

              composeView.setViewCompositionStrategy(
                  ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

              SpatialActivityManager.getAppSystemActivity().attachLifecycleToRootView(composeView)
              composeView
            },
        )

    val view = panel.rootView as? ComposeView

    requireNotNull(view) {
      "Panel rootView is not a ComposeView for entity $ent. Something has failed in creation of PanelDisplay."
    }

    panelSetupWithComposeView(view, panel, ent)
    panel
  }
}
