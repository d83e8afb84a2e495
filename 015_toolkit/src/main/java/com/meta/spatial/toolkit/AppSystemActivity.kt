/*
 * Base VR activity that sets up toolkit panels, scene options and per-tick system execution. In
 * onCreate it records itself as the current activity and pushes every registration from
 * registerPanels into PanelCreationSystem. It also links the TransformParent attribute and applies
 * the secure-layers flag from application metadata. registerSystemFeatures supplies the
 * ToolkitFeature that glXFManager reads back, and onSceneTick drives systemManager once per tick.
 * Receivers added by registerTestingIntentReceivers accumulate in registeredReceivers until
 * onDestroy unregisters them.
 */
package com.meta.spatial.toolkit

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.XmlResourceParser
import android.os.Bundle
import android.view.WindowManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.PerformanceLevel
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.runtime.VrActivity
import com.meta.spatial.toolkit.inflate.LoaderContext
import com.meta.spatial.toolkit.inflate.RootLoader
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import org.xmlpull.v1.XmlPullParser

open class AppSystemActivity() : VrActivity(), AppSystemCommon {

  /**
   * Each new receiver produces a new list rather than a mutation; onDestroy unregisters every
   * entry.
   */
  var registeredReceivers = listOf<BroadcastReceiver>()
  /**
   * Keyed by registrationId, so registering a second panel with the same id replaces the earlier
   * entry in this map.
   */
  val panelRegistrations = HashMap<Int, PanelRegistration>()
  val glXFManager: GLXFManager
    get() {
      // Looked up on every access rather than cached, so it returns the GLXFManager held by the
      // ToolkitFeature built in registerSystemFeatures.
      return (findFeature(ToolkitFeature::class) as ToolkitFeature).glXFManager
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A WeakReference keeps this global holder from retaining the activity after it is destroyed.
    SpatialActivityManager.currentActivity = WeakReference(this)

    // registerPanels is called here and again for the panelCount log entry, so overrides should
    // return the same list on each call.
    for (it in registerPanels()) {
      registerPanel(it)
    }
    getDataModel().registerLinkedEntityAttribute(TransformParent.entityId)

    window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

    val componentName = ComponentName(this, javaClass.name)
    val activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
    // Read from the application's metadata, not the activity's; if metadata or the key is absent,
    // setSecureLayers is never called.
    activityInfo.applicationInfo.metaData?.let {
      if (it.containsKey(SECURE_LAYERS)) {
        scene.setSecureLayers(it.getBoolean(SECURE_LAYERS))
      }
    }

    spatial.setPerformanceLevel(PerformanceLevel.SUSTAINED_HIGH)

    // The guard skips building the map when INFO is off; secureLayers logs false when metadata or
    // the key is missing.
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
        SpatialLogger.Level.INFO,
        logger.category,
        logger.scopeName,
        "onCreate completed",
        mapOf(
          "activity" to javaClass.simpleName,
          "panelCount" to registerPanels().size,
          "performanceLevel" to "SUSTAINED_HIGH",
          "secureLayers" to (activityInfo.applicationInfo.metaData?.getBoolean(SECURE_LAYERS) ?: false),
        ),
      )
    }
  }

  /**
   * Returns no panels by default; subclasses override it to declare theirs.
   */
  open fun registerPanels(): List<PanelRegistration> {
    return listOf()
  }

  /**
   * Stores the registration, then builds its panel creator right away from scene and
   * spatialContext and hands it to PanelCreationSystem under the same id.
   */
  fun registerPanel(panelRegistration: PanelRegistration) {
    panelRegistrations.put(panelRegistration.registrationId, panelRegistration)
    (systemManager.findSystem(PanelCreationSystem::class) as PanelCreationSystem).panelCreator.put(
        panelRegistration.registrationId,
        panelRegistration.panelCreator(scene, spatialContext),
    )
  }

  override fun registerSystemFeatures(): List<SpatialFeature> {
    // Supplies a single ToolkitFeature, wrapping a GLXFManager bound to this activity.
    return listOf(ToolkitFeature(GLXFManager(this), spatial, systemManager, this))
  }

  /**
   * DEPRECATED: Inflates the Root structure of an XML layout resource into the DataModel.
   */
  @Deprecated("Use glXFManager.inflateGLXF() to inflate GLXF scene instead")
  protected fun inflateIntoDataModel(id: Int) {
    // Returns without doing anything when the data model is not yet initialized.
    if (!spatial.isDataModelInitialized()) return
    val dm: DataModel = spatial.dataModel

    val layout: XmlResourceParser = resources.getLayout(id)
    try {
      var eventType = layout.eventType
      // Loops over pull events until the first start tag, which must be Root; RootLoader parses it
      // and the loop breaks. A first element such as Scene throws "Expecting Root tag in XML but
      // found Scene instead."
      while (eventType != XmlPullParser.END_DOCUMENT) {
        val tagName = layout.name
        when (eventType) {
          XmlPullParser.START_DOCUMENT -> {}
          XmlPullParser.START_TAG -> {
            if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
              SpatialLogger.log(
                SpatialLogger.Level.DEBUG,
                logger.category,
                logger.scopeName,
                "Parsing XML scene element",
                mapOf(
                  "tagName" to tagName,
                  "resourceId" to id,
                ),
              )
            }
            when (tagName) {
              "Root" -> {
                val loader = RootLoader()
                val ctx = LoaderContext()
                loader.parse(ctx, dm, layout)
                break
              }
              else -> throw RuntimeException(
                  "Expecting Root tag in XML but found $tagName instead."
              )
            }
          }
          XmlPullParser.END_TAG -> {}
        }

        // Reached only for events that are not a start tag, since a Root tag breaks and any other
        // tag throws.
        eventType = layout.next()
      }
    } finally {
      // Closes the parser on a normal end, after the break and when an exception is thrown.
      layout.close()
    }
  }

  private fun unregisterReceivers() {
    for (reciever in registeredReceivers) {
      unregisterReceiver(reciever)
    }
  }

  override fun onSpatialShutdown() {
    super.onSpatialShutdown()
  }

  override fun onDestroy() {
    unregisterReceivers()
    super.onDestroy()
  }

  override fun onSceneReady() {
    super.onSceneReady()
  }

  override fun onSceneTick() {
    // Runs the registered systems once per tick and does not call super.onSceneTick.
    systemManager.execute()
  }

  /**
   * Provides basic intent receivers for viewOrigin movement and for panel testing. Only a sender
   * holding DUMP, such as adb shell, reaches them.
   *
   * <p><code>
   * $ adb shell am broadcast -a com.meta.spatial.apps.experiments.UPDATE_VIEW_ORIGIN --ef rotate_angle <value> --ef move_delta <value>
   * $ adb shell am broadcast -a com.meta.spatial.apps.experiments.SET_VIEW_ORIGIN --ef x <value>  --ef y <value> --ef z <value>
   * $ adb shell am broadcast -a com.meta.spatial.apps.experiments.SET_UP_PANEL_TESTING
   * </code>
   */
  @SpatialSDKInternalTestingAPI
  protected fun registerTestingIntentReceivers() {
    val rotationReceiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            // Missing extras default to 0, so a bare broadcast calls updateViewOrigin(0, 0).
            val rotation = intent!!.getFloatExtra("rotate_angle", 0f)
            val move = intent.getFloatExtra("move_delta", 0f)
            scene.updateViewOrigin(move, rotation)
          }
        }
    // Exported, but only senders holding DUMP get through; a null scheduler means onReceive runs
    // on the main thread.
    registerReceiver(
        rotationReceiver,
        IntentFilter("com.meta.spatial.apps.experiments.UPDATE_VIEW_ORIGIN"),
        Manifest.permission.DUMP,
        null,
        Context.RECEIVER_EXPORTED,
    )

    val setOriginReceiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            val x = intent!!.getFloatExtra("x", 0f)
            val y = intent.getFloatExtra("y", 0f)
            val z = intent.getFloatExtra("z", 0f)
            scene.setViewOrigin(x, y, z)
          }
        }
    registerReceiver(
        setOriginReceiver,
        IntentFilter("com.meta.spatial.apps.experiments.SET_VIEW_ORIGIN"),
        Manifest.permission.DUMP,
        null,
        Context.RECEIVER_EXPORTED,
    )

    val clickPanelsReceiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            // Each broadcast creates a new entity whose PanelClickState is PRESS_DOWN.
            Entity.create(listOf(PanelClickState(ClickState.PRESS_DOWN)))
          }
        }
    registerReceiver(
        clickPanelsReceiver,
        IntentFilter("com.meta.spatial.apps.experiments.SET_UP_PANEL_TESTING"),
        Manifest.permission.DUMP,
        null,
        Context.RECEIVER_EXPORTED,
    )
    // Receivers are recorded only after all three registerReceiver calls have returned.
    registeredReceivers = registeredReceivers + rotationReceiver
    registeredReceivers = registeredReceivers + setOriginReceiver
    registeredReceivers = registeredReceivers + clickPanelsReceiver
  }

  companion object {
    private const val TAG = "AppSystemActivity"
    private val matColorPattern = Pattern.compile("matcolor:([\\d]+)")
    /**
     * Metadata key read in onCreate to choose secure layers.
     */
    private const val SECURE_LAYERS = "com.meta.spatial.SECURE_LAYERS"
    private val logger =
      SpatialLogger.scoped(SpatialLogger.Category.LIFECYCLE, "AppSystemActivity")
  }
}
