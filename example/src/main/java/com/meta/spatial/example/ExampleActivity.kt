package com.meta.spatial.example

import android.net.Uri
import android.os.Bundle
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.datamodelinspector.DataModelInspectorFeature
import com.meta.spatial.debugtools.AIDebugToolsFeature
import com.meta.spatial.debugtools.HotReloadFeature
import com.meta.spatial.mruk.MRUKFeature
import com.meta.spatial.physics.PhysicsFeature
import com.meta.spatial.spatialaudio.SpatialAudioFeature
import com.meta.spatial.splat.SpatialSDKExperimentalSplatAPI
import com.meta.spatial.splat.SplatFeature
import com.meta.spatial.toolkit.AppSystemActivity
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
      )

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
  }

  companion object {
    const val SCENE = "apk:///scenes/example.glxf"
    const val ROOM = "scenes/room.json"
  }
}
