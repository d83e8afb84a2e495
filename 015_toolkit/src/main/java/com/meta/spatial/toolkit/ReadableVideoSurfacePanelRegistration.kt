/*
 * Builds panels whose content is a full-size SurfaceView and passes that view's Surface to a
 * caller-supplied consumer for video playback. For each entity, the creator asks settingsCreator
 * for settings and builds a PanelSceneObject whose raw view is a LinearLayout holding one
 * SurfaceView. It then takes that SurfaceView back out of the root view, registers a SurfaceHolder
 * callback on it and runs panelSetup before returning the panel. The Surface reaches
 * surfaceConsumer only when the holder reports it created, not while the panel is being built.
 */
package com.meta.spatial.toolkit

import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * Panel Registration for video panels that will consume a Surface to play.
 *
 * @param registrationId int used to identify the PanelRegistration.
 * @param surfaceConsumer a callback to be executed when a Surface is ready to consume.
 * @param settingsCreator a callback to generate the settings for each ReadableMediaPanel.
 * @param panelSetup an optional callback to customize the PanelSceneObject.
 */
public class ReadableVideoSurfacePanelRegistration(
    registrationId: Int,
    private val surfaceConsumer: (Entity, Surface) -> Unit,
    private val settingsCreator: (Entity) -> ReadableMediaPanelSettings,
    private val panelSetup: (PanelSceneObject, Entity) -> Unit = { _, _ -> },
) : PanelRegistration(registrationId, init = {}) {

  // The returned lambda runs once per entity. requireNotNull throws IllegalArgumentException if
  // the panel has no root view or no SurfaceView child.
  override fun panelCreator(
      scene: Scene,
      spatialContext: SpatialContext,
  ): (Entity) -> PanelSceneObject = { Entity ->
    val panelSettings = settingsCreator(Entity)
    val panelSceneObject =
        PanelSceneObject(
            scene,
            spatialContext,
            Entity,
            panelSettings.toPanelConfigOptions(),
            rawViewCreator = { context ->
              LinearLayout(context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                // The SurfaceView is the layout's only child, so it sits at index 0, which the
                // getChildAt(0) cast below relies on. Adding another view ahead of it would break
                // that cast.
                addView(
                    SurfaceView(context).apply {
                      // Both dimensions match the parent, so the surface fills the whole panel.
                      layoutParams =
                          LinearLayout.LayoutParams(
                              LayoutParams.MATCH_PARENT,
                              LayoutParams.MATCH_PARENT,
                          )
                          .apply { gravity = Gravity.CENTER }
                    }
                )
              }
            },
        )
    val rootView = panelSceneObject.rootView
    requireNotNull(rootView) {
      "Panel rootView is null for entity ${Entity} with ReadableVideoSurfacePanel creation." +
          " Something has failed in creation of PanelDisplay."
    }
    val surfaceView =
        requireNotNull((rootView as LinearLayout).getChildAt(0) as SurfaceView?) {
          "Panel surfaceView is null for entity ${Entity} with ReadableVideoSurfacePanel creation." +
              " Something has failed in creation of PanelDisplay."
        }
    surfaceView.holder.addCallback(
        object : SurfaceHolder.Callback {
          override fun surfaceCreated(holder: SurfaceHolder) {
            // This runs on every surfaceCreated call, so after a destroy and recreate cycle the
            // consumer receives the new Surface again. The holder read here is the same one this
            // callback was added to.
            surfaceConsumer(Entity, surfaceView.holder.surface)
          }

          // Format and size changes are not forwarded, so the consumer keeps the Surface it was
          // first given.
          override fun surfaceChanged(
              holder: SurfaceHolder,
              format: Int,
              width: Int,
              height: Int,
          ) = Unit

          // Nothing happens on destruction, so surfaceConsumer is called only from surfaceCreated.
          override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        }
    )
    panelSetup(panelSceneObject, Entity)
    panelSceneObject
  }
}
