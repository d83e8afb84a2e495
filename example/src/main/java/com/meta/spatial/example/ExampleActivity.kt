package com.meta.spatial.example

import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.platform.ComposeView
import com.meta.spatial.animation.PanelAnimationFeature
import com.meta.spatial.compose.ComposeFeature
import com.meta.spatial.compose.composePanel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector3
import com.meta.spatial.datamodelinspector.DataModelInspectorFeature
import com.meta.spatial.debugtools.AIDebugToolsFeature
import com.meta.spatial.debugtools.HotReloadFeature
import com.meta.spatial.mruk.MRUKFeature
import com.meta.spatial.physics.PhysicsFeature
import com.meta.spatial.spatialaudio.SpatialAudioFeature
import com.meta.spatial.splat.SpatialSDKExperimentalSplatAPI
import com.meta.spatial.splat.SplatFeature
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Named
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.vr.VRFeature
import com.meta.spatial.vr.VrInputSystemType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The example app: registers the SDK's features and panels and loads a small GLXF scene. */
class ExampleActivity : AppSystemActivity() {

  @OptIn(SpatialSDKExperimentalSplatAPI::class)
  override fun registerFeatures(): List<SpatialFeature> =
      listOf(
          PhysicsFeature(spatial),
          SpatialAudioFeature(),
          SplatFeature(spatialContext, systemManager),
          MRUKFeature(this, systemManager),
          DataModelInspectorFeature(spatial, componentManager),
          AIDebugToolsFeature(this),
          HotReloadFeature(this),
          VRFeature(this, inputSystemType = vrInputSystemType()),
          PanelAnimationFeature(),
          ComposeFeature(),
      )

  /** The Compose panel's view, once its panel is created; the launcher draws it and taps it. */
  var composePanelView: ComposeView? = null
  /** How often the Compose panel's first button was clicked. */
  var composePanelClicks = 0

  override fun registerPanels(): List<PanelRegistration> =
      listOf(
          PanelRegistration(R.id.compose_panel).composePanel {
            composePanelView = this
            setContent { ExamplePanel { composePanelClicks = it } }
          })

  /** The VR input mode: the launching intent's [EXTRA_VR_INPUT] names it, the interaction SDK by default. */
  private fun vrInputSystemType(): VrInputSystemType =
      intent?.getStringExtra(EXTRA_VR_INPUT)?.let { VrInputSystemType.valueOf(it) }
          ?: VrInputSystemType.INTERACTION_SDK

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    registerTestingIntentReceivers()
  }

  override fun onSceneReady() {
    super.onSceneReady()
    // A small room (floor, ceiling, four walls, a door and a table) from a scene JSON asset.
    findFeature(MRUKFeature::class).loadSceneFromJsonString(
        assets.open(ROOM).bufferedReader().use { it.readText() }, true)
    CoroutineScope(Dispatchers.Main).launch { glXFManager.inflateGLXF(Uri.parse(SCENE), keyName = "example") }
    // The Compose panel, a metre and a half ahead at eye height.
    Entity.create(Named("compose_panel"), Panel(R.id.compose_panel), Transform(Pose(Vector3(0f, 1.3f, -1.5f))))
  }

  companion object {
    const val SCENE = "apk:///scenes/example.glxf"
    const val ROOM = "scenes/room.json"
    /** Intent extra choosing the VR input mode, a [VrInputSystemType] name (e.g. SIMPLE_CONTROLLER). */
    const val EXTRA_VR_INPUT = "vr_input"
  }
}
