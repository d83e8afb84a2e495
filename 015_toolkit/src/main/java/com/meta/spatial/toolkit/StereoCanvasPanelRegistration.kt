/*
 * Creates panels whose pixels are drawn by a StereoCanvasPanelRenderer instead of a view tree. For
 * each entity, the settings from settingsCreator size and configure a PanelSceneObject. Its
 * surface is wrapped in a StereoCanvasSurfaceLayer owned by a StereoCanvasPanelController. The
 * controller then requests a render and hands off to the optional panelSetup hook.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.stereocanvas.internal.StereoCanvasSurfaceLayer

class StereoCanvasPanelRegistration(
    registrationId: Int,
    private val settingsCreator: (Entity) -> StereoCanvasPanelSettings,
    private val renderer: StereoCanvasPanelRenderer,
    private val panelSetup: (StereoCanvasPanelController, PanelSceneObject, Entity) -> Unit = { _, _, _ -> },
) : PanelRegistration(
    registrationId,
    {},
) {

  // Panel lifecycle
  override fun panelCreator(
      scene: Scene,
      spatialContext: SpatialContext,
  ): (Entity) -> PanelSceneObject {
    return { entity ->
      val settings = settingsCreator(entity)
      // toPanelConfigOptions throws IllegalArgumentException when either per-eye size is zero or
      // negative, so bad settings fail before any panel or surface exists.
      val panelSceneObject = PanelSceneObject(scene, entity, settings.toPanelConfigOptions())
      val controller =
          StereoCanvasPanelController(
              StereoCanvasSurfaceLayer(
                  surface = panelSceneObject.surface(),
                  layout = settings.layout,
                  perEyeWidthPx = settings.perEyeWidthPx,
                  perEyeHeightPx = settings.perEyeHeightPx,
                  scene = scene,
                  entity = entity,
                  panelWidthMeters = settings.shape.widthInMeters(),
              )
          )
      // Inside the lambda, `this` is the StereoCanvasPanelScope that the controller supplies,
      // which the renderer draws into.
      controller.requestRender { renderer.render(entity, this) }
      // Runs after the first render request, so the hook can swap renderers or trigger redraws on
      // a live controller. The default does nothing.
      panelSetup(controller, panelSceneObject, entity)
      panelSceneObject
    }
  }
}
