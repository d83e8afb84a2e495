/*
 * Base Android service for Spatial SDK apps: it installs one ToolkitFeature, registers subclass
 * panels and a linked-entity attribute after the parent service is created, and runs the
 * registered systems on each scene tick. Panel registrations are kept by id and also turned into
 * creators inside PanelCreationSystem. Broadcast receivers and view models collected during the
 * service's life are released in onDestroy before the parent service shuts down.
 */
package com.meta.spatial.toolkit

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.VrService
import com.meta.spatial.toolkit.inflate.LoaderContext
import com.meta.spatial.toolkit.inflate.RootLoader
import java.util.HashMap
import java.util.regex.Pattern
import org.xmlpull.v1.XmlPullParser

/**
 * An Android VrService that provides Spatial SDK App methods. Generally apps will derive from this
 * class and add their application system manager, shared resources, and other platform global
 * methods.
 */
open class AppSystemService :
    VrService(),
    // Spatial Toolkit Extension
    AppSystemCommon,
    SpatialViewModelOwner {

  companion object {
    private const val TAG = "AppSystemService"
    private val matColorPattern: Pattern = Pattern.compile("""matcolor:([\d]+)""")
  }

  /**
   * Looks up ToolkitFeature on every read, so it only works after registerSystemFeatures has
   * installed that feature.
   */
  val glXFManager: GLXFManager
    get() {
      val toolkit = this.findFeature<ToolkitFeature>()
      return toolkit.glXFManager
    }

  /** Optional method for registering panels. */
  open fun registerPanels(): List<PanelRegistration> {
    return listOf()
  }

  /**
   * A second registration with the same registrationId replaces the first in both
   * panelRegistrations and the PanelCreationSystem map; the creator is built at once from the
   * current scene and spatialContext, so PanelCreationSystem must already be registered.
   */
  fun registerPanel(panelRegistration: PanelRegistration) {
    panelRegistrations[panelRegistration.registrationId] = panelRegistration
    val panelCreationSystem: PanelCreationSystem = systemManager.findSystem<PanelCreationSystem>()
    panelCreationSystem.panelCreator[panelRegistration.registrationId] =
        panelRegistration.panelCreator(scene, spatialContext)
  }

  override fun onCreate() {
    // The parent must set up the system manager and scene before subclass panels can be registered
    // against them.
    super.onCreate()
    // Register panels added by subclass, if any.
    for (panelRegistration in registerPanels()) {
      registerPanel(panelRegistration)
    }
    // Marks the TransformParent entity-id attribute in the data model as a reference to another
    // entity.
    dataModel.registerLinkedEntityAttribute(TransformParent.entityId)
    Log.d(TAG, "onCreate")
  }

  override fun registerSystemFeatures(): List<SpatialFeature> {
    // A fresh GLXFManager bound to this service is created here and later reached through
    // glXFManager.
    return listOf(ToolkitFeature(GLXFManager(this), spatial, systemManager, this))
  }

  override fun onSceneTick() {
    // Each scene tick runs the systems held by systemManager.
    systemManager.execute()
  }

  /**
   * Returns without opening the layout when there is no data model; otherwise the first start tag
   * must be Root, any other tag throws, and the finally block closes the parser whether it
   * returns, throws or reaches the end of the document.
   */
  @Deprecated("Use glXFManager.inflateGLXF() to inflate GLXF scene instead")
  protected fun inflateIntoDataModel(id: Int) {
    val dataModel = dataModel ?: return
    var parser = resources.getLayout(id)
    try {
      var eventType = parser.eventType
      while (eventType != XmlPullParser.END_DOCUMENT) {
        val tagName = parser.name
        when (eventType) {
          XmlPullParser.START_TAG -> {
            Log.d(TAG, tagName)
            when (tagName) {
              "Root" -> {
                RootLoader().parse(LoaderContext(), dataModel, parser)
                // Only the first Root element is inflated; returning here skips the rest of the
                // document.
                return
              }
              else -> throw RuntimeException("Expecting Root tag in XML but found $tagName instead.")
            }
          }
          else ->
              // skip this event
              {}
        }
        eventType = parser.next()
      }
    } finally {
      parser.close()
    }
  }

  private fun unregisterReceivers() {
    for (reciever in registeredReceivers) {
      unregisterReceiver(reciever)
    }
  }

  /**
   * Receivers are unregistered first, then each view model is closed and the set emptied, and only
   * then does the parent service tear down.
   */
  open override fun onDestroy() {
    unregisterReceivers()
    viewModels.forEach { it.close() }
    viewModels.clear()
    super.onDestroy()
  }

  override fun onSceneReady() {
    super.onSceneReady()
  }

  /**
   * A set, so the same view model added twice is held and closed once.
   */
  override val viewModels = mutableSetOf<SpatialViewModel>()
  /**
   * Replaced with a longer list on each addition rather than mutated in place.
   */
  var registeredReceivers: List<BroadcastReceiver> = listOf()
  val panelRegistrations = HashMap<Int, PanelRegistration>()

  /**
   * Each receiver needs a non-null intent and a non-null scene, or the !! throws; missing float
   * extras read as 0f.
   */
  @SpatialSDKInternalTestingAPI
  protected fun registerTestingIntentReceivers() {
    // Only a sender holding DUMP, such as adb shell, reaches these receivers.
    // rotate view origin
    val rotateReceiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            // Example: an intent carrying only rotate_angle=90 calls updateViewOrigin(0f, 90f),
            // rotating the view origin without moving it.
            val rotationDegrees: Float = intent!!.getFloatExtra("rotate_angle", 0f)
            val deltaZ: Float = intent.getFloatExtra("move_delta", 0f)
            scene!!.updateViewOrigin(deltaZ, rotationDegrees)
          }
        }
    val rotationFilter: IntentFilter =
        IntentFilter("com.meta.spatial.apps.experiments.UPDATE_VIEW_ORIGIN")
    registerReceiver(
        rotateReceiver, rotationFilter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED)

    // set view origin
    val setViewReceiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            val x: Float = intent!!.getFloatExtra("x", 0f)
            val y: Float = intent.getFloatExtra("y", 0f)
            val z: Float = intent.getFloatExtra("z", 0f)
            scene!!.setViewOrigin(x, y, z)
          }
        }
    val setOriginFilter = IntentFilter("com.meta.spatial.apps.experiments.SET_VIEW_ORIGIN")
    registerReceiver(
        setViewReceiver, setOriginFilter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED)

    // set up click panels
    val clickPanelsReceiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            // Ignores the intent's extras and only creates an entity whose PanelClickState is
            // PRESS_DOWN.
            Entity.create(listOf(PanelClickState(ClickState.PRESS_DOWN)))
          }
        }
    val clickPanelsFilter = IntentFilter("com.meta.spatial.apps.experiments.SET_UP_PANEL_TESTING")
    registerReceiver(
        clickPanelsReceiver,
        clickPanelsFilter,
        Manifest.permission.DUMP,
        null,
        Context.RECEIVER_EXPORTED)

    // All three receivers are recorded so onDestroy can unregister them; calling this method again
    // registers and records new instances.
    registeredReceivers = registeredReceivers + rotateReceiver
    registeredReceivers = registeredReceivers + setViewReceiver
    registeredReceivers = registeredReceivers + clickPanelsReceiver
  }

  /**
   * These overrides only route to the AppSystemCommon implementations, named through
   * super<AppSystemCommon>.
   */
  override fun registerMeshCreator(
      baseUrl: String,
      creator: (entity: Entity, meshUri: Uri) -> SceneMesh,
  ) {
    super<AppSystemCommon>.registerMeshCreator(baseUrl, creator)
  }

  override fun registerMeshCreator(meshURL: String, creator: (entity: Entity) -> SceneMesh) {
    super<AppSystemCommon>.registerMeshCreator(meshURL, creator)
  }

  override fun unregisterMeshCreator(baseUrl: String) {
    super<AppSystemCommon>.unregisterMeshCreator(baseUrl)
  }
}
