/*
 * Runs a command server inside the app for debugging: once the scene is ready, a broadcast
 * receiver accepts intents that carry a "command" extra and routes each one through handleCommand
 * to a handler. The handlers read or change the live scene, including the viewer and virtual
 * camera pose, entities with their Transform and Named components, panels and their UI trees, and
 * crash and ANR data. Every handler returns a CommandResult. That result becomes the broadcast's
 * result code and JSON data, is logged in chunks under a per-command tag, and is saved as a JSON
 * file in the app's external files directory. Panel commands all follow one path: find the entity
 * by ID or exact name, require a Panel component and a ready PanelSceneObject, then either inject
 * MotionEvents into its PanelDisplay or walk its accessibility or View tree. The receiver and the
 * crash monitor are installed in onSceneReady and removed in onSpatialShutdown, so these two must
 * be called in that order.
 */
package com.meta.spatial.debugtools

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import android.widget.Button
import android.widget.TextView
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonClickEventArgs
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.PanelDisplay
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Named
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.PanelCreationSystem
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import java.io.File
import kotlin.ranges.coerceIn
import kotlin.sequences.toList
import org.json.JSONArray
import org.json.JSONObject

class AIDebugToolsFeature(val activity: AppSystemActivity) : SpatialFeature {
  companion object {
    private const val TAG = "AIDebugToolsFeature"
    /**
     * Prefix for the per-command log tags that logResult builds, such as
     * "AIDebugTools_get_panels". Payload chunks add "_DATA" and file notices add "/FILE". TAG is
     * used for handler errors and traversal diagnostics.
     */
    private const val LOG_TAG = "AIDebugTools"

    // Intent extras
    const val EXTRA_COMMAND = "command"
    /**
     * Several handlers read these same keys as string literals ("entity_id", "entity_name", "x",
     * "y") instead of through the constants. Renaming a constant here therefore does not change
     * those reads.
     */
    const val EXTRA_COMPONENT_NAME = "component_name"
    const val EXTRA_ENTITY_ID = "entity_id"
    const val EXTRA_ENTITY_NAME = "entity_name"
    const val EXTRA_PATTERN = "pattern"
    const val EXTRA_VALUE_JSON = "value_json"

    // Position/rotation extras
    const val EXTRA_X = "x"
    const val EXTRA_Y = "y"
    const val EXTRA_Z = "z"
    /**
     * Only move_camera and set_entity_transform read this key. set_viewer_pose reads a differently
     * named "rotation" extra.
     */
    const val EXTRA_ROTATION_Y = "rotation_y"

    // Teleport extras
    const val EXTRA_DISTANCE = "distance"
    /**
     * Used by teleport_to_entity, which defaults to distance 2 and height 1.6 when they are
     * absent. The height is an absolute Y coordinate, not an offset above the target.
     */
    const val EXTRA_HEIGHT = "height"

    // Actions
    const val ACTION_AI_COMMAND = "com.meta.spatial.AI_COMMAND"

    // Every command handleCommand answers, for list_commands
    private val COMMANDS =
        listOf(
            "get_viewer_pose", "set_viewer_pose", "get_entities", "take_screenshot", "get_entity_details",
            "get_entity", "query_entities", "find_entity_by_name", "find_by_name", "teleport_to_entity",
            "set_entity_transform", "enable_virtual_camera", "disable_virtual_camera", "move_camera",
            "list_entities", "get_all_components", "get_singletons", "list_systems", "get_feature",
            "check_anrs", "get_crash_history", "get_last_crash", "get_stack_trace", "get_all_threads",
            "get_panels", "get_panel_info", "get_panel_ui_elements", "click_ui_element",
            "click_panel_view", "inject_panel_click", "inject_panel_hover", "inject_ray_click",
            "trigger_entity_button_click", "explore_data_model", "dump_hierarchy",
            "list_entity_components", "list_commands")
  }

  /**
   * An intent without a "command" extra is dropped silently, with nothing logged and no result
   * file. Each result is sent back as the ordered broadcast's result and logged.
   */
  private val commandReceiver =
      object : BroadcastReceiver() {
        // Registration passes no Handler, so this runs on the main thread. Every handler below
        // runs there synchronously before the result is set, and the sleeps in the click injectors
        // pause that same thread.
        override fun onReceive(context: Context, intent: Intent?) {
          if (intent == null) return
          val command = intent.getStringExtra(EXTRA_COMMAND) ?: return
          val result = handleCommand(command, intent)
          // Broadcast the result back
          setResultCode(if (result.success) 1 else 0)
          setResultData(result.toJson())
          // Logging and the file write come after the result is set. writeToResultFile catches its
          // own exceptions, so a storage problem never changes what the sender received.
          logResult(command, result)
        }
      }

  /**
   * Nothing is handled before this call, because the receiver only exists from here on.
   * onSpatialShutdown undoes both the registration and the crash-monitor install.
   */
  override fun onSceneReady() {
    // Register broadcast receiver to listen for debug commands. Only a sender holding DUMP, such as
    // adb shell, reaches it; other apps can't.
    val filter = IntentFilter("com.meta.spatial.debugtools.AI_DEBUG_COMMAND")
    // Both the debugtools action and ACTION_AI_COMMAND reach the same receiver, so either -a value
    // works with identical extras.
    filter.addAction(ACTION_AI_COMMAND)
    activity.registerReceiver(
        commandReceiver, filter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED)

    // Install crash monitor
    CrashMonitor.install(activity.packageName)
    Log.i(TAG, "AI Debug Tools started - use 'adb shell am broadcast -a $ACTION_AI_COMMAND --es command <cmd>' to interact")
  }

  /**
   * Has to follow onSceneReady: Android throws IllegalArgumentException when unregistering a
   * receiver that was never registered.
   */
  override fun onSpatialShutdown() {
    activity.unregisterReceiver(commandReceiver)

    // Uninstall crash monitor
    CrashMonitor.uninstall()
  }

  /**
   * Registers a single AIDebugToolsSystem built from the same activity the feature holds.
   */
  override fun systemsToRegister(): List<SystemBase> {
    return listOf(AIDebugToolsSystem(activity))
  }

  /**
   * Maps a command name to its handler. Unknown names, and any exception a handler throws, come
   * back as failed results instead of escaping into onReceive. That includes the !! lookups of
   * DataModel and ComponentManager used by several handlers. Aliases share one handler: get_entity
   * behaves exactly like get_entity_details, and find_by_name exactly like find_entity_by_name.
   */
  private fun handleCommand(command: String, intent: Intent): CommandResult {
    return try {
      // Every branch here must also be listed in COMMANDS, which list_commands returns. The two
      // are maintained by hand and currently both contain the same 37 names, so adding a command
      // means editing both places.
      val result =
          when (command) {
            // Basic Runtime Info
            "get_viewer_pose" -> getViewerPose()
            "set_viewer_pose" -> setViewerPose(intent)
            "get_entities" -> getEntities(intent)
            "take_screenshot" -> takeScreenshot(intent)

            // CLI Command Equivalents
            "get_entity_details" -> getEntityDetails(intent)
            "get_entity" -> getEntityDetails(intent)
            "query_entities" -> queryEntities(intent)
            "find_entity_by_name" -> findEntityByNameCommand(intent)
            "find_by_name" -> findEntityByNameCommand(intent)
            "teleport_to_entity" -> teleportToEntity(intent)
            "set_entity_transform" -> setEntityTransform(intent)
            "disable_virtual_camera" -> disableVirtualCamera()
            "enable_virtual_camera" -> enableVirtualCamera(intent)
            "move_camera" -> moveVirtualCamera(intent)

            // Crash Analysis
            "check_anrs" -> checkANRs()
            "get_crash_history" -> getCrashHistory()
            "get_last_crash" -> getLastCrash()
            "get_stack_trace" -> getStackTrace()
            "get_all_threads" -> getAllThreads()

            // Panel & UI Interaction
            "get_panels" -> getPanels()
            "get_panel_info" -> getPanelInfo(intent)
            "get_panel_ui_elements" -> getPanelUIElements(intent)
            "click_ui_element" -> clickUIElement(intent)
            "click_panel_view" -> clickPanelView(intent)
            "inject_panel_click" -> injectPanelClick(intent)
            "inject_panel_hover" -> injectPanelHover(intent)
            "inject_ray_click" -> injectRayClick(intent)
            "trigger_entity_button_click" -> triggerEntityButtonClick(intent)

            // Entity and system queries
            "list_entities" -> listAllEntities()
            "get_all_components" -> getAllComponents()
            "get_singletons" -> getSingletons()
            "list_systems" -> listAllSystems()
            "get_feature" -> getFeatureInfo(intent)

            // Exploration
            "explore_data_model" -> exploreDataModel(intent)
            "dump_hierarchy" -> dumpEntityHierarchy(intent)
            "list_entity_components" -> listEntityComponents(intent)
            "list_commands" ->
                CommandResult(true, "${COMMANDS.size} commands", JSONObject().put("commands", JSONArray(COMMANDS)))

            else -> CommandResult(false, "Unknown command: $command. Use 'list_commands' to see available commands.")
          }

      // Check for any crashes and include in response
      val crash = CrashMonitor.getFirstCrash()
      // Once CrashMonitor reports a crash, every later response carries it, failed responses
      // included. When the handler already returned a data object, the crash fields are added to
      // that same object; otherwise a new one is created.
      if (crash != null) {
        val dataJson = (result.data ?: JSONObject())
        dataJson.put("first_crash", crash.toJson())
        dataJson.put("has_crash", true)
        CommandResult(result.success, result.message, dataJson)
      } else {
        result
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error handling command: $command", e)
      // e.message may be null, in which case the caller sees the text "Error: null".
      CommandResult(false, "Error: ${e.message}")
    }
  }

  // Basic Runtime Info
  private fun getViewerPose(): CommandResult {
    // The position is pose.t written as {x,y,z} and the rotation is pose.q written as {x,y,z,w},
    // both through the member toJson extensions at the end of the class.
    val pose = activity.scene.getViewerPose()
    val data =
        JSONObject().apply {
          put("position", pose.t.toJson())
          put("rotation", pose.q.toJson())
        }
    return CommandResult(true, "Viewer pose retrieved", data)
  }

  /**
   * Moves the virtual camera to x/y/z and then turns it on. Missing coordinates become 0 instead
   * of keeping the current pose, unlike move_camera. The orientation comes from the first look-at
   * source present: look_at_entity_id, then look_at_entity_name, then all three of look_at_x/y/z.
   * With none of them, the "rotation" extra is used.
   */
  private fun setViewerPose(intent: Intent): CommandResult {
    val x = intent.getFloatExtra("x", 0f)
    val y = intent.getFloatExtra("y", 0f)
    val z = intent.getFloatExtra("z", 0f)

    // Support for looking at entity or position
    val lookAtEntityId = intent.getLongExtra("look_at_entity_id", -1L)
    val lookAtEntityName = intent.getStringExtra("look_at_entity_name")
    // NaN marks an absent look-at coordinate. A point target needs all three, so sending only
    // look_at_x and look_at_y falls through to the "rotation" extra.
    val lookAtX = intent.getFloatExtra("look_at_x", Float.NaN)
    val lookAtY = intent.getFloatExtra("look_at_y", Float.NaN)
    val lookAtZ = intent.getFloatExtra("look_at_z", Float.NaN)

    // Get DataModel from EntityContext
    val dataModel = EntityContext.getDataModel() as DataModel?
    if (dataModel == null) {
      return CommandResult(false, "DataModel not available")
    }

    // Determine look-at target position
    var lookAtTarget: Vector3? = null
    var targetDescription = ""

    // Priority 1: Look at entity by ID
    if (lookAtEntityId >= 0L) {
      // The ID is wrapped without checking that the entity exists. An unknown or Transform-less
      // entity shows up as a null read and the failure just below.
      val targetEntity = Entity(dataModel, lookAtEntityId)
      val transformType = EntityContext.getComponentManager()!!.typeID(Transform::class)
      // Reads the Transform through this entity's pooled buffer and the Transform type ID.
      // getPanelInfo and clickPanelView read Panel with the same pattern. A null read becomes a
      // null Transform here.
      val pool = targetEntity.dataModel.getOrCreatePool(Transform::class)
      val targetTransform =
          targetEntity.tryReadIntoComponent(pool.borrow(targetEntity.id), transformType) as Transform?
      if (targetTransform == null) {
        return CommandResult(false, "Entity $lookAtEntityId does not have a Transform component")
      }
      lookAtTarget = targetTransform.transform.t
      targetDescription = "entity $lookAtEntityId"
    }
    // Priority 2: Look at entity by name
    else if (!lookAtEntityName.isNullOrEmpty()) {
      // The name lookup is exact and case-sensitive, and the first matching entity wins; see
      // findEntityByName.
      val targetEntity = findEntityByName(lookAtEntityName)
      if (targetEntity == null) {
        return CommandResult(false, "Entity with name '$lookAtEntityName' not found")
      }
      val transformType = EntityContext.getComponentManager()!!.typeID(Transform::class)
      val pool = targetEntity.dataModel.getOrCreatePool(Transform::class)
      val targetTransform =
          targetEntity.tryReadIntoComponent(pool.borrow(targetEntity.id), transformType) as Transform?
      if (targetTransform == null) {
        return CommandResult(false, "Entity '$lookAtEntityName' does not have a Transform component")
      }
      lookAtTarget = targetTransform.transform.t
      targetDescription = "entity '$lookAtEntityName'"
    }
    // Priority 3: Look at position
    else if (!lookAtX.isNaN() && !lookAtY.isNaN() && !lookAtZ.isNaN()) {
      lookAtTarget = Vector3(lookAtX, lookAtY, lookAtZ)
      targetDescription = "position ($lookAtX, $lookAtY, $lookAtZ)"
    }

    // Compute rotation based on look-at target or provided rotation
    val viewerPos = Vector3(x, y, z)
    val rotation: Quaternion
    val resultMessage: String

    // Example: a viewer placed at (0, 1.6, 0) looking at a target at (3, 1.6, 4) gives the
    // direction (3, 0, 4), which is what lookRotationAroundY receives.
    if (lookAtTarget != null) {
      // Calculate direction from viewer to target
      val direction =
          Vector3(
              lookAtTarget.x - viewerPos.x,
              lookAtTarget.y - viewerPos.y,
              lookAtTarget.z - viewerPos.z,
          )

      // Compute rotation to look in the calculated direction using Y-axis only
      rotation = Quaternion.lookRotationAroundY(direction)
      resultMessage = "Viewer pose set to ($x, $y, $z) looking at $targetDescription"
    } else {
      // Use explicit rotation parameter or default to no rotation
      val rotY = intent.getFloatExtra("rotation", 0f)
      rotation = Quaternion(0f, rotY, 0f)
      resultMessage = "Viewer pose set to ($x, $y, $z, ${rotY}°)"
    }

    val pose = Pose(viewerPos, rotation)
    // The pose is set first and the camera enabled second. enable_virtual_camera on its own keeps
    // whatever pose was last set through setVirtualCameraPose.
    activity.scene.setVirtualCameraPose(pose)
    activity.scene.enableVirtualCamera(true)

    return CommandResult(true, resultMessage)
  }

  /** Helper function to find an entity by its Named component's name. */
  private fun findEntityByName(name: String): Entity? {
    // Scans every entity holding Named, in query order, and returns the first whose name equals
    // the argument exactly. No match, or no DataModel, gives null. The Named type ID is looked up
    // again for each entity, so the cost grows with the number of named entities.
    val dataModel = EntityContext.getDataModel() as DataModel? ?: return null
    val allEntities = Query.where { has(Named.id) }.eval().toList()
    for (entity in allEntities) {
      val namedType = EntityContext.getComponentManager()!!.typeID(Named::class)
      val pool = entity.dataModel.getOrCreatePool(Named::class)
      val named = entity.tryReadIntoComponent(pool.borrow(entity.id), namedType) as Named?
      if (named?.name == name) {
        return entity
      }
    }
    return null
  }

  private fun getEntities(intent: Intent): CommandResult {
    // component_id filters by any single component type ID. Without it, the set is the entities
    // that hold Transform, so entities without a Transform never appear in the default listing.
    val componentIdFilter = intent.getIntExtra("component_id", -1)
    // discover_components turns each entry from a bare ID into {id, components}. The components
    // array can only ever report Transform and Named.
    val includeComponentNames = intent.getBooleanExtra("discover_components", false)

    val entities =
        if (componentIdFilter >= 0) {
          Query.where { has(componentIdFilter) }.eval().toList()
        } else {
          Query.where { has(Transform.id) }.eval().toList()
        }

    val data = JSONObject()
    data.put("count", entities.size)

    // Output shapes: {"count":2,"entities":[5,9]} by default, or
    // {"count":1,"entities":[{"id":5,"components":[{"id":<type id>,"name":"Transform"}]}]} with
    // discovery on.
    if (includeComponentNames) {
      val entitiesArray = org.json.JSONArray()
      for (entity in entities) {
        val entityData = JSONObject()
        entityData.put("id", entity.id)
        entityData.put("components", discoverEntityComponents(entity))
        entitiesArray.put(entityData)
      }
      data.put("entities", entitiesArray)
    } else {
      val intArray = org.json.JSONArray()
      for (entity in entities) {
        intArray.put(entity.id)
      }
      data.put("entities", intArray)
    }

    return CommandResult(true, "Found ${entities.size} entities", data)
  }

  /** Discover components attached to an entity by checking known component types. */
  private fun discoverEntityComponents(entity: Entity): org.json.JSONArray {
    // Tests membership with DataModel.hasKey for the fixed Transform and Named pair only. Any
    // other component the entity holds is not reported; use list_entity_components for the full
    // set.
    val dataModel = EntityContext.getDataModel() as DataModel?
    if (dataModel == null) {
      return org.json.JSONArray()
    }
    val components = org.json.JSONArray()

    // Check for known component types
    val knownComponents =
        listOf(
            Triple(Transform.id, "Transform", Transform::class.java.simpleName),
            Triple(Named.id, "Named", Named::class.java.simpleName),
        )
    for ((typeId, typeName) in knownComponents) {
      if (dataModel.hasKey(entity.id, typeId)) {
        val compData = JSONObject()
        compData.put("id", typeId)
        compData.put("name", typeName)
        components.put(compData)
      }
    }
    return components
  }

  private fun queryEntities(intent: Intent): CommandResult {
    // query_type defaults to "all", which means entities holding Transform, as in get_entities.
    // "has" and "changed" need component_ids, sent with `am broadcast --eia` as an int array, and
    // pass all of those IDs to the query at once.
    val queryType = intent.getStringExtra("query_type") ?: "all"
    val componentIds = intent.getIntArrayExtra("component_ids") ?: intArrayOf()

    val entities =
        when (queryType) {
          "all" -> Query.where { has(Transform.id) }.eval().toList()
          "has" ->
              if (componentIds.isNotEmpty()) {
                Query.where { has(*componentIds) }.eval().toList()
              } else {
                return CommandResult(false, "component_ids required for 'has' query")
              }
          "changed" ->
              if (componentIds.isNotEmpty()) {
                Query.where { changed(*componentIds) }.eval().toList()
              } else {
                return CommandResult(false, "component_ids required for 'changed' query")
              }
          else -> return CommandResult(false, "Unknown query_type: $queryType")
        }

    val data = JSONObject()
    data.put("count", entities.size)
    val entityIds = org.json.JSONArray()
    for (entity in entities) {
      entityIds.put(entity.id)
    }
    data.put("entities", entityIds)
    return CommandResult(true, "Query returned ${entities.size} entities", data)
  }

  private fun takeScreenshot(intent: Intent): CommandResult {
    // Screenshot functionality would require native implementation
    return CommandResult(
        false,
        "Screenshot functionality requires native implementation - use adb screencap instead",
    )
  }

  /**
   * Writes three things per command. A header and the message go under "AIDebugTools_<command>".
   * The pretty-printed data goes under "<tag>_DATA" in numbered chunks. A JSON file is written and
   * announced under "<tag>/FILE". A failed result uses the ERROR prefix both in the log and as the
   * file's status.
   */
  private fun logResult(command: String, result: CommandResult) {
    val tag = "${LOG_TAG}_${command}"
    val prefix = if (result.success) "SUCCESS" else "ERROR"

    Log.i(tag, "=== $prefix: $command ===")
    Log.i(tag, result.message)

    result.data?.let { data ->
      chunkedLog(tag, data.toString(2))
    }

    // Also write to file for persistent access
    writeToResultFile(tag, prefix, command, result)
  }

  private fun chunkedLog(tag: String, message: String) {
    // Each log call carries at most 4000 characters. A 9000-character payload becomes Chunk 1
    // (characters 0–3999), Chunk 2 (4000–7999) and Chunk 3 (8000–8999). An empty string logs
    // nothing.
    val chunkSize = 4000
    var offset = 0
    while (offset < message.length) {
      val end = minOf(offset + chunkSize, message.length)
      val chunk = message.substring(offset, end)
      // offset advances by whole chunks until the last one, so offset / chunkSize + 1 numbers the
      // chunks 1, 2, 3 and so on.
      Log.i("${tag}_DATA", "Chunk ${offset / chunkSize + 1}: $chunk")
      offset = end
    }
  }

  private fun writeToResultFile(tag: String, status: String, command: String, result: CommandResult) {
    try {
      // getExternalFilesDir(null) is app-specific external storage, so the results can be pulled
      // over adb from the app's Android/data folder. mkdirs does nothing when the folder already
      // exists.
      val dir = File(activity.getExternalFilesDir(null), "debug_results")
      dir.mkdirs()
      val timestamp = System.currentTimeMillis()
      // File names look like "<command>_<epoch milliseconds>.json", so repeated runs of one
      // command produce separate files.
      val file = File(dir, "${command}_${timestamp}.json")

      val output = JSONObject().apply {
        put("timestamp", timestamp)
        put("status", status)
        put("command", command)
        put("message", result.message)
        result.data?.let { put("data", it) }
      }

      file.writeText(output.toString(2))
      Log.i("$tag/FILE", "Written to: ${file.absolutePath}")
    } catch (e: Exception) {
      // A write failure is only logged. The broadcast result already set for the caller is
      // unaffected.
      Log.e(tag, "Failed to write result file", e)
    }
  }

  // ============================================
  // Entity Commands
  // ============================================

  private fun listAllEntities(): CommandResult {
    // Covers the same entity set as get_entities (Transform holders). Each entry also carries
    // isLocal, a name when Named is present, the position, and the keys of every component stored
    // for the entity. This shows component types that discover_components cannot.
    val entities = Query.where { has(Transform.id) }.eval().toList()
    val json = JSONArray()

    entities.forEach { entity ->
      val obj = JSONObject()
      obj.put("id", entity.id)
      obj.put("isLocal", entity.isLocal())

      // Try to get Named component
      val namedComp = entity.tryGetComponent<Named>()
      namedComp?.let { obj.put("name", it.name) }

      // Try to get Transform
      val transformComp = entity.tryGetComponent<Transform>()
      transformComp?.let {
        val transform = it.transform
        val posObj = JSONObject()
        posObj.put("x", transform.t.x)
        posObj.put("y", transform.t.y)
        posObj.put("z", transform.t.z)
        obj.put("position", posObj)
      }

      // Get all components via DataModel
      try {
        // If reading one entity's components fails, the message goes into that entity's
        // componentTypes as an "error: ..." string. The rest of the listing still succeeds.
        val components = entity.dataModel.getEntityData(entity.id).getComponents()
        val componentList = JSONArray()
        components.forEach { ref ->
          componentList.put(ref.key)
        }
        obj.put("componentTypes", componentList)
      } catch (e: Exception) {
        obj.put("componentTypes", JSONArray().put("error: ${e.message}"))
      }

      json.put(obj)
    }

    return CommandResult(
        success = true,
        message = "Found ${entities.size} entities",
        data = JSONObject().apply {
          put("entityCount", entities.size)
          put("entities", json)
        })
  }

  private fun getEntityDetails(intent: Intent): CommandResult {
    // entity_id is required: a missing or negative ID fails before any lookup. There is no
    // entity_name fallback, unlike set_entity_transform.
    val entityId = intent.getLongExtra(EXTRA_ENTITY_ID, -1)
    if (entityId < 0) {
      return CommandResult(false, "entity_id required")
    }

    val dataModel = EntityContext.getDataModel() ?: return CommandResult(false, "DataModel not available")
    // The Entity is wrapped without an existence check. An unknown ID still returns success with
    // entity_id and is_local; name and transform are added only when their reads return a value.
    val entity = Entity(dataModel, entityId)
    val json = JSONObject()
    json.put("entity_id", entityId)
    json.put("is_local", entity.isLocal())

    val namedComp = entity.tryGetComponent<Named>()
    namedComp?.let { json.put("name", it.name) }

    val transformComp = entity.tryGetComponent<Transform>()
    transformComp?.let {
      val transformJson = JSONObject()
      transformJson.put("position", it.transform.t.toJson())
      transformJson.put("rotation", it.transform.q.toJson())
      json.put("transform", transformJson)
    }

    return CommandResult(true, "Entity details retrieved", json)
  }

  private fun getAllComponents(): CommandResult {
    // Returns a list of names fixed in code, not what the DataModel contains. Editing this list is
    // the only way to change the output.
    val componentTypes =
        listOf(
            "Named",
            "Transform",
            "Visible",
            "Scale",
            "Animated",
            "Clickable",
            "Interactable",
            "Grabbable",
            "Draggable",
            "MeshCollision",
            "MeshCollisionLines",
            "Hittable",
            "RenderOptions",
            "MeshOptions",
            "TextOptions",
            "ModelSelfShadowOptions",
            "ModelCastShadowOptions",
            "SpatialObject",
            "PanelConfigOptions",
            "PanelDimensions",
            "IsPanelEntity",
            "HasLinearPhysics",
            "HasAngularPhysics",
            "HasCompoundPhysics")

    val result = JSONArray()
    componentTypes.forEach { name -> result.put(name) }

    return CommandResult(
        success = true,
        message = "Sample component types in this project: ${componentTypes.size}",
        data = JSONObject().apply {
          put("count", componentTypes.size)
          put("components", result)
        })
  }

  private fun getSingletons(): CommandResult {
    val singletons = JSONArray()

    // Returned exactly as written, without querying the scene; count is simply the list's length.
    val singletonList =
        listOf(
            "AudioConfig",
            "HandConfig",
            "ControllerConfig",
            "EnvMapConfig",
            "SkyboxConfig",
            "GLXFInfo",
            "Mesh",
            "SceneLightingConfig",
            "ReflectionProbeConfig",
            "EnvironmentRaycastConfig",
            "TileConfig",
            "MaterialDeclaration",
            "DeclaredFont",
            "DeclaredMeshMaterial",
            "AudioGroup",
            "GLXFInfo",
            "ColorLutAsset",
            "IndirectLightAsset",
            "ReflectionProbeAsset",
            "ReflectionProbeShadingConfig",
            "CompletePanel",
            "MeshMaterialExtensions")

    singletonList.forEach { name -> singletons.put(name) }

    return CommandResult(
        success = true,
        message = "Available singletons in this project: ${singletonList.size}",
        data = JSONObject().apply {
          put("count", singletonList.size)
          put("singletons", singletons)
        })
  }

  // ============================================
  // System Commands
  // ============================================

  private fun listAllSystems(): CommandResult {
    // Reports the class name of each system in the order systemManager gives them. No state inside
    // the systems is read.
    val systems = activity.systemManager.allSystems
    val json = JSONArray()

    systems.forEach { system ->
      val obj = JSONObject()
      val className = system::class.java.name
      obj.put("name", className)
      json.put(obj)
    }

    return CommandResult(
        success = true,
        message = "Found ${systems.size} active systems",
        data = JSONObject().apply {
          put("count", systems.size)
          put("systems", json)
        })
  }

  private fun getFeatureInfo(intent: Intent): CommandResult {
    return CommandResult(
        success = true,
        message = "Feature info (name embedded in class)",
        data = JSONObject().apply { put("available_features", JSONArray()) })
  }

  // ============================================
  // Camera Commands
  // ============================================

  private fun enableVirtualCamera(intent: Intent): CommandResult {
    // Only switches the virtual camera on; the intent is not read. The view shows whatever pose
    // setVirtualCameraPose last received.
    activity.scene.enableVirtualCamera(true)
    return CommandResult(true, "Virtual camera enabled")
  }

  private fun disableVirtualCamera(): CommandResult {
    // Switching off keeps the stored pose, so a later enable_virtual_camera resumes from the same
    // place.
    activity.scene.enableVirtualCamera(false)
    return CommandResult(true, "Virtual camera disabled")
  }

  private fun moveVirtualCamera(intent: Intent): CommandResult {
    // NaN marks an omitted axis. Each given axis replaces the matching part of the current viewer
    // pose, and the rest is kept: with the viewer at (0, 1.6, 3) and only x=2 sent, the camera
    // goes to (2, 1.6, 3). rotation_y replaces the whole rotation; without it, the current
    // quaternion stays.
    val x = intent.getFloatExtra(EXTRA_X, Float.NaN)
    val y = intent.getFloatExtra(EXTRA_Y, Float.NaN)
    val z = intent.getFloatExtra(EXTRA_Z, Float.NaN)
    val rotY = intent.getFloatExtra(EXTRA_ROTATION_Y, Float.NaN)

    val currentPose = activity.scene.getViewerPose()

    val newPose =
        if (!x.isNaN() || !y.isNaN() || !z.isNaN() || !rotY.isNaN()) {
          val position =
              Vector3(
                  if (!x.isNaN()) x else currentPose.t.x,
                  if (!y.isNaN()) y else currentPose.t.y,
                  if (!z.isNaN()) z else currentPose.t.z)

          val rotation =
              if (!rotY.isNaN()) {
                Quaternion(0f, rotY, 0f)
              } else {
                currentPose.q
              }

          Pose(position, rotation)
        } else {
          currentPose
        }

    // Unlike set_viewer_pose, this does not enable the virtual camera. Send enable_virtual_camera
    // first if it is off, or the move has no visible effect.
    activity.scene.setVirtualCameraPose(newPose)

    return CommandResult(
        true,
        "Virtual camera moved to (${newPose.t.x}, ${newPose.t.y}, ${newPose.t.z})")
  }

  // ============================================
  // Entity Manipulation
  // ============================================

  private fun setEntityTransform(intent: Intent): CommandResult {
    // entity_id wins whenever it is non-negative; entity_name is only used when no ID is given. An
    // ID is wrapped directly, so a non-existent ID is reported as lacking a Transform, not as not
    // found.
    val entityId = intent.getLongExtra(EXTRA_ENTITY_ID, -1L)
    val entityName = intent.getStringExtra(EXTRA_ENTITY_NAME)

    val dataModel = EntityContext.getDataModel() ?: return CommandResult(false, "DataModel not available")

    // Find entity by ID or name
    val entity =
        when {
          entityId >= 0 -> Entity(dataModel, entityId)
          !entityName.isNullOrEmpty() -> findEntityByName(entityName)
          else -> null
        } ?: return CommandResult(false, "Entity not found. Provide entity_id or entity_name")

    // Get Transform component
    val transformComp =
        entity.tryGetComponent<Transform>()
            ?: return CommandResult(false, "Entity does not have a Transform component")

    // Parse position updates
    val x = intent.getFloatExtra(EXTRA_X, Float.NaN)
    val y = intent.getFloatExtra(EXTRA_Y, Float.NaN)
    val z = intent.getFloatExtra(EXTRA_Z, Float.NaN)
    val rotY = intent.getFloatExtra(EXTRA_ROTATION_Y, Float.NaN)

    // Same NaN convention as move_camera, but relative to the entity's own Transform. For example,
    // an entity at (1, 0, -2) sent only y=0.5 ends at (1, 0.5, -2).
    val currentTransform = transformComp.transform

    // Build new transform
    val newPosition =
        if (!x.isNaN() || !y.isNaN() || !z.isNaN()) {
          Vector3(
              if (!x.isNaN()) x else currentTransform.t.x,
              if (!y.isNaN()) y else currentTransform.t.y,
              if (!z.isNaN()) z else currentTransform.t.z)
        } else {
          currentTransform.t
        }

    // A given rotation_y replaces the current rotation entirely instead of being combined with it.
    val newRotation =
        if (!rotY.isNaN()) {
          Quaternion(0f, rotY, 0f)
        } else {
          currentTransform.q
        }

    // Apply new transform
    entity.setComponent(Transform(Pose(newPosition, newRotation)))

    // The new Transform was written with setComponent, replacing the stored one. The message
    // echoes entity_name when one was sent, otherwise the ID.
    return CommandResult(
        true,
        "${entityName ?: "Entity $entityId"} moved to (${newPosition.x}, ${newPosition.y}, ${newPosition.z})")
  }

  private fun findEntityByNameCommand(intent: Intent): CommandResult {
    // A case-insensitive substring search over every Named entity, so "cube" matches both
    // "RedCube" and "Cube_2". All matches are returned, each with a position when the entity has a
    // Transform. The other commands use findEntityByName instead, which needs the exact name.
    val pattern = intent.getStringExtra(EXTRA_PATTERN)
    if (pattern.isNullOrEmpty()) {
      return CommandResult(false, "pattern required")
    }
    val entities = Query.where { has(Named.id) }.eval().toList()

    val matches = mutableListOf<JSONObject>()

    entities.forEach { entity ->
      val namedComp = entity.tryGetComponent<Named>()
      if (namedComp != null && namedComp.name.contains(pattern, ignoreCase = true)) {
        val obj = JSONObject()
        obj.put("id", entity.id)
        obj.put("name", namedComp.name)

        entity.tryGetComponent<Transform>()?.let {
          obj.put("position", it.transform.t.toJson())
        }

        matches.add(obj)
      }
    }

    return CommandResult(
        true,
        "Found ${matches.size} entities matching '$pattern'",
        JSONObject().apply {
          put("count", matches.size)
          put("matches", JSONArray(matches))
        })
  }

  /**
   * Moves the virtual camera near an entity. It stays on the horizontal side the viewer is
   * currently on, stands about distance away from the target at the absolute height, and faces the
   * target.
   */
  private fun teleportToEntity(intent: Intent): CommandResult {
    val entityId = intent.getLongExtra(EXTRA_ENTITY_ID, -1L)
    val entityName = intent.getStringExtra(EXTRA_ENTITY_NAME)
    val distance = intent.getFloatExtra(EXTRA_DISTANCE, 2f)
    val height = intent.getFloatExtra(EXTRA_HEIGHT, 1.6f)

    val dataModel = EntityContext.getDataModel() ?: return CommandResult(false, "DataModel not available")

    // Find entity by ID or name
    val entity =
        when {
          entityId >= 0 -> Entity(dataModel, entityId)
          !entityName.isNullOrEmpty() -> findEntityByName(entityName)
          else -> null
        } ?: return CommandResult(false, "Entity not found. Provide entity_id or entity_name")

    // Get Transform component position
    val transformComp =
        entity.tryGetComponent<Transform>()
            ?: return CommandResult(false, "Entity does not have a Transform component")

    val targetPos = transformComp.transform.t

    // Get current viewer position
    val currentViewerPose = activity.scene.getViewerPose()
    val viewerPos = currentViewerPose.t

    // Calculate direction from target to viewer
    val direction = (viewerPos - targetPos)
    // When viewer and target coincide (a length under 0.001), the direction defaults to +Z, so a
    // zero-length vector is never normalized.
    val normalizedDir =
        if (direction.length() < 0.001f) {
          Vector3(0f, 0f, 1f)
        } else {
          direction.normalize()
        }

    // Position viewer at distance from target
    val cameraPos =
        Vector3(
            targetPos.x + normalizedDir.x * distance,
            height,
            targetPos.z + normalizedDir.z * distance)

    // Look at target (rotate to face direction)
    val lookDir = (targetPos - cameraPos)
    // Only x and z of the 3D unit vector are scaled, so the horizontal offset equals distance only
    // when viewer and target share a height. Target (0,0,0), viewer (0,0,5), distance 2 and height
    // 1.6 give a camera at (0,1.6,2). A viewer at (0,5,5) gives a unit vector of about
    // (0,0.71,0.71) and a camera at about (0,1.6,1.41). lookDir then points from the camera back
    // to the target.
    val cameraRot = Quaternion.lookRotationAroundY(lookDir)

    val newPose = Pose(cameraPos, cameraRot)
    activity.scene.setVirtualCameraPose(newPose)
    // As in set_viewer_pose, the pose is set first and the virtual camera enabled afterwards.
    activity.scene.enableVirtualCamera(true)

    return CommandResult(true, "Teleported to ${entityName ?: "entity $entityId"} at distance $distance")
  }

  // ============================================
  // Crash/Debug Commands
  // ============================================

  private fun getCrashHistory(): CommandResult {
    // CrashMonitor's exported report is passed through as the data object unchanged.
    val crashReport = CrashMonitor.exportCrashReport()
    return CommandResult(true, "Crash history retrieved", crashReport)
  }

  private fun getLastCrash(): CommandResult {
    // Having no recorded crash still counts as success, just without data.
    val lastCrash = CrashMonitor.getLastCrash()
    return if (lastCrash != null) {
      CommandResult(true, "Last crash retrieved", lastCrash.toJson())
    } else {
      CommandResult(true, "No crashes recorded")
    }
  }

  private fun getStackTrace(): CommandResult {
    // CrashMonitor's list of frames becomes a JSON array under stack_trace.
    val stackTrace = CrashMonitor.captureCurrentStackTrace()
    val json = JSONObject()
    json.put("stack_trace", JSONArray(stackTrace))

    return CommandResult(true, "Stack trace captured", json)
  }

  private fun getAllThreads(): CommandResult {
    // Each thread name becomes a key under threads, with its frames as an array. thread_count is
    // the size of the collection CrashMonitor returned.
    val allThreads = CrashMonitor.captureAllThreadStackTraces()
    val json = JSONObject()
    json.put("thread_count", allThreads.size)

    val threadsJson = JSONObject()
    allThreads.forEach { (threadName, stackTrace) ->
      threadsJson.put(threadName, JSONArray(stackTrace))
    }
    json.put("threads", threadsJson)

    return CommandResult(true, "All thread stack traces captured", json)
  }

  private fun checkANRs(): CommandResult {
    // LogcatMonitor gathers the ANR entries for this package. anr_count is the size of the list it
    // returns, and the entries themselves are copied into anrs.
    val anrs = LogcatMonitor.captureANRs(activity.packageName)
    val json = JSONObject()
    json.put("anr_count", anrs.size)
    json.put("anrs", JSONArray(anrs))

    return CommandResult(true, "ANR check complete", json)
  }

  // ============================================
  // Panel Commands
  // ============================================

  private fun getPanels(): CommandResult {
    // If findSystem throws, or its result fails the cast, the caller gets a failed result instead
    // of an exception.
    val panelSystem =
        try {
          activity.systemManager.findSystem(PanelCreationSystem::class) as PanelCreationSystem
        } catch (e: Exception) {
          return CommandResult(false, "PanelCreationSystem not found: ${e.message}")
        }

    val panels = mutableListOf<JSONObject>()

    // Only the panel entity IDs are collected. get_panel_info gives size, position and display
    // details for one of them.
    panelSystem.forEachPanel { panelEntity, _ ->
      val panelJson = JSONObject()
      panelJson.put("entity_id", panelEntity.id)
      panels.add(panelJson)
    }

    return CommandResult(
        true,
        "Found ${panels.size} panels",
        JSONObject().apply {
          put("panel_count", panels.size)
          put("panels", JSONArray(panels))
        })
  }

  // ============================================
  // Data Model Exploration
  // ============================================

  private fun exploreDataModel(intent: Intent): CommandResult {
    // Reports how many entities hold a Transform, the same set that list_entities walks.
    val entities = Query.where { has(Transform.id) }.eval().toList()

    val json = JSONObject()
    json.put("entity_count", entities.size)
    json.put("features_initialized", JSONArray())

    return CommandResult(true, "Data model explored", json)
  }

  private fun dumpEntityHierarchy(intent: Intent): CommandResult {
    // With entity_id, only that entity is dumped; otherwise every Transform holder is. The entries
    // carry no child links, so the output is a flat list of entities.
    val rootEntityId = intent.getLongExtra(EXTRA_ENTITY_ID, -1)

    val entities =
        if (rootEntityId >= 0) {
          // getDataModel()!! throws when no DataModel exists. handleCommand turns that into a
          // failed "Error: ..." result.
          listOf(Entity(EntityContext.getDataModel()!!, rootEntityId))
        } else {
          Query.where { has(Transform.id) }.eval().toList()
        }

    val hierarchy = JSONArray()
    entities.forEach { entity -> hierarchy.put(entityToHierarchyJson(entity)) }

    val json = JSONObject()
    json.put("root_entities", hierarchy)

    return CommandResult(true, "Entity hierarchy dumped", json)
  }

  /**
   * Writes id, isLocal, an optional name and an optional position. Rotation is left out, unlike
   * get_entity_details.
   */
  private fun entityToHierarchyJson(entity: Entity): JSONObject {
    val json = JSONObject()
    json.put("id", entity.id)
    json.put("isLocal", entity.isLocal())

    entity.tryGetComponent<Named>()?.let {
      json.put("name", it.name)
    }

    entity.tryGetComponent<Transform>()?.let {
      val transform = it.transform
      json.put("position", transform.t.toJson())
    }

    return json
  }

  private fun listEntityComponents(intent: Intent): CommandResult {
    // entity_id is required. Every component key stored for the entity is listed with
    // ref.value.size as its size. A read failure still returns success, with the message placed in
    // an error field instead of components.
    val entityId = intent.getLongExtra(EXTRA_ENTITY_ID, -1)
    if (entityId < 0) {
      return CommandResult(false, "entity_id required")
    }

    val dataModel = EntityContext.getDataModel() ?: return CommandResult(false, "DataModel not available")
    val entity = Entity(dataModel, entityId)

    val json = JSONObject()
    json.put("entity_id", entityId)

    try {
      // Get components via DataModel
      val components = entity.dataModel.getEntityData(entity.id).getComponents()
      val compList = JSONArray()
      components.forEach { ref ->
        val compObj = JSONObject()
        compObj.put("name", ref.key)
        compObj.put("size", ref.value.size)
        compList.put(compObj)
      }
      json.put("components", compList)
    } catch (e: Exception) {
      json.put("error", e.message)
    }

    return CommandResult(true, "Entity components listed", json)
  }

  // ============ Panel Inspection Commands ============

  /**
   * Get panel information by entity.
   */
  private fun getPanelInfo(intent: Intent): CommandResult {
    // Finds the entity by entity_id, else by exact entity_name. It then requires a Panel component
    // and a ready PanelSceneObject before reporting the registration ID, name, transform, display
    // pixel size and shape-config size.
    val entityId = intent.getLongExtra("entity_id", -1L)
    val entityName = intent.getStringExtra("entity_name")

    val dataModel = EntityContext.getDataModel() ?: return CommandResult(false, "DataModel not available")
    
    val entity = when {
      entityId >= 0 -> Entity(dataModel, entityId)
      !entityName.isNullOrEmpty() -> findEntityByName(entityName)
      else -> null
    } ?: return CommandResult(false, "Entity not found. Provide entity_id or entity_name")

    // Check if entity has Panel component
    val componentManager = EntityContext.getComponentManager()!!
    val panelTypeId = componentManager.typeID(Panel::class)
    val panelPool = entity.dataModel.getOrCreatePool(Panel::class)
    val panelBuf = panelPool.borrow(entity.id)
    val panelComponent = entity.tryReadIntoComponent(panelBuf, panelTypeId)
    // as? gives null both when the read returns nothing and when it returns another type, and
    // either case ends in the Panel-missing failure.
    val panel = panelComponent as? Panel

    if (panel == null) {
      return CommandResult(false, "Entity does not have a Panel component")
    }

    // Get PanelSceneObject
    val sceneObjectSystem = try {
      activity.systemManager.findSystem<SceneObjectSystem>()
    } catch (e: Exception) {
      return CommandResult(false, "SceneObjectSystem not found: ${e.message}")
    }

    // getSceneObject returning null means the system has no scene object for this entity at all. A
    // future that has not completed yet makes getNow(null) return null without waiting, so a panel
    // still being created reports "not ready" and can be queried again later.
    val futureSceneObject = sceneObjectSystem.getSceneObject(entity)
        ?: return CommandResult(false, "Panel SceneObject not found")
    val sceneObject = futureSceneObject.getNow(null) as? SceneObject
    if (sceneObject == null || sceneObject !is PanelSceneObject) {
      return CommandResult(false, "Panel SceneObject not ready or not a panel")
    }

    val data = JSONObject().apply {
      put("entity_id", entity.id)
      put("panel_registration_id", panel.panelRegistrationId)
      
      // Get Named component
      val namedTypeId = componentManager.typeID(Named::class)
      val namedPool = entity.dataModel.getOrCreatePool(Named::class)
      val namedBuf = namedPool.borrow(entity.id)
      val namedComp = entity.tryReadIntoComponent(namedBuf, namedTypeId) as? Named
      namedComp?.let { put("name", it.name) }

      // Get Transform
      val transformTypeId = componentManager.typeID(Transform::class)
      val transformPool = entity.dataModel.getOrCreatePool(Transform::class)
      val transformBuf = transformPool.borrow(entity.id)
      val transform = entity.tryReadIntoComponent(transformBuf, transformTypeId) as? Transform
      transform?.let {
        put("position", it.transform.t.toJson())
        put("rotation", it.transform.q.toJson())
      }

      // Get display info if available
      val display = sceneObject.display()
      // has_display marks panels with an attached PanelDisplay. width_px and height_px are the
      // pixel space that the click and hover injectors address.
      if (display != null) {
        put("width_px", display.widthInPx)
        put("height_px", display.heightInPx)
        put("has_display", true)
      } else {
        put("has_display", false)
      }

      // Get panel shape config
      val shapeConfig = sceneObject.panelShapeConfig()
      // config_width and config_height come from the panel shape config and are left out when it
      // is null.
      if (shapeConfig != null) {
        put("config_width", shapeConfig.width)
        put("config_height", shapeConfig.height)
      }
    }

    return CommandResult(true, "Panel info retrieved", data)
  }

  /**
   * Inject a click event at a UV coordinate on a panel.
   * Extras:
   * - entity_id or entity_name
   * - u, v (0-1) or px, py pixel coords
   * - duration_ms (optional, default 100)
   */
  private fun injectPanelClick(intent: Intent): CommandResult {
    // Coordinates are chosen in this order: both u and v, else both px and py, else the centre.
    // Either way they become a 0–1 fraction clamped to the panel, which is then multiplied back by
    // the display size.
    val entityId = intent.getLongExtra("entity_id", -1L)
    val entityName = intent.getStringExtra("entity_name")
    
    // UV coordinates (0-1 range) or pixel coordinates
    val u = intent.getFloatExtra("u", Float.NaN)
    val v = intent.getFloatExtra("v", Float.NaN)
    val px = intent.getFloatExtra("px", Float.NaN)
    val py = intent.getFloatExtra("py", Float.NaN)
    
    val durationMs = intent.getLongExtra("duration_ms", 100L)

    val dataModel = EntityContext.getDataModel() ?: return CommandResult(false, "DataModel not available")
    
    val entity = when {
      entityId >= 0 -> Entity(dataModel, entityId)
      !entityName.isNullOrEmpty() -> findEntityByName(entityName)
      else -> null
    } ?: return CommandResult(false, "Entity not found. Provide entity_id or entity_name")

    // Check if entity has Panel component
    val componentManager = EntityContext.getComponentManager()!!
    val panelTypeId = componentManager.typeID(Panel::class)
    val panelPool = entity.dataModel.getOrCreatePool(Panel::class)
    val panelBuf = panelPool.borrow(entity.id)
    val panelComponent = entity.tryReadIntoComponent(panelBuf, panelTypeId)
    val panel = panelComponent as? Panel ?: return CommandResult(false, "Entity does not have a Panel component")

    // Get PanelSceneObject
    val sceneObjectSystem = try {
      activity.systemManager.findSystem<SceneObjectSystem>()
    } catch (e: Exception) {
      return CommandResult(false, "SceneObjectSystem not found: ${e.message}")
    }

    val futureSceneObject = sceneObjectSystem.getSceneObject(entity)
    val sceneObject = futureSceneObject?.getNow(null) as? SceneObject
    if (sceneObject == null || sceneObject !is PanelSceneObject) {
      return CommandResult(false, "Panel SceneObject not ready")
    }

    // The display supplies both the pixel size for the conversion and the dispatchEvent target, so
    // a panel without one cannot be clicked here.
    val display = sceneObject.display() ?: return CommandResult(false, "Panel has no display attached")
    
    // Resolve normalized UV coordinates, clamped to 0-1
    val uvX: Float
    val uvY: Float
    
    if (!u.isNaN() && !v.isNaN()) {
      uvX = u.coerceIn(0f, 1f)
      uvY = v.coerceIn(0f, 1f)
    } else if (!px.isNaN() && !py.isNaN()) {
      // Example on a 600×400 display: px=300, py=100 gives (0.5, 0.25) and a touch at (300, 100).
      // px=900 clamps to 1.0, so the touch lands on the right edge at x=600.
      uvX = (px / display.widthInPx).coerceIn(0f, 1f)
      uvY = (py / display.heightInPx).coerceIn(0f, 1f)
    } else {
      // Default to center
      uvX = 0.5f
      uvY = 0.5f
    }

    // Pixel location on the panel display
    val locX = uvX * display.widthInPx
    val locY = uvY * display.heightInPx

    // The up event reuses downTime so both events belong to one gesture. The hold between them is
    // duration_ms of real time, 100 by default.
    val downTime = SystemClock.uptimeMillis()
    val eventTime = downTime

    // Touch down
    val downEvent = MotionEvent.obtain(
        downTime,
        eventTime,
        MotionEvent.ACTION_DOWN,
        locX,
        locY,
        1.0f,
        1.0f,
        0,
        1.0f,
        1.0f,
        9999, // device ID
        0
    )
    downEvent.setSource(InputDevice.SOURCE_CLASS_POINTER)
    // Dispatched with isTrueSource=false and recycled straight after, so the display must not keep
    // a reference to the event once dispatchEvent returns.
    display.dispatchEvent(downEvent, false)
    downEvent.recycle()

    // Wait (hold)
    Thread.sleep(durationMs)

    // Touch up
    val upTime = SystemClock.uptimeMillis()
    val upEvent = MotionEvent.obtain(
        downTime,
        upTime,
        MotionEvent.ACTION_UP,
        locX,
        locY,
        1.0f,
        1.0f,
        0,
        1.0f,
        1.0f,
        9999,
        0
    )
    // Same source and same coordinates as the down event; only the action and the event time
    // differ.
    upEvent.setSource(InputDevice.SOURCE_CLASS_POINTER)
    display.dispatchEvent(upEvent, false)
    upEvent.recycle()

    val data = JSONObject().apply {
      put("entity_id", entity.id)
      put("uv_x", uvX)
      put("uv_y", uvY)
      put("pixel_x", locX)
      put("pixel_y", locY)
      put("duration_ms", durationMs)
    }
    
    return CommandResult(true, "Click injected at ($uvX, $uvY)", data)
  }

  /**
  * Inject a ray click (click along a ray in the scene)
  */
  private fun injectRayClick(intent: Intent): CommandResult {
    // Casts a segment from the origin along dir for max_distance, which defaults to 10. A hit on a
    // Panel entity whose PanelSceneObject and display are ready becomes a touch DOWN/UP at the
    // hit's texture coordinate. Any other entity hit, including a panel that is not ready yet, is
    // sent a "buttonclick" event instead.
    val originX = intent.getFloatExtra("origin_x", Float.NaN)
    val originY = intent.getFloatExtra("origin_y", Float.NaN)
    val originZ = intent.getFloatExtra("origin_z", Float.NaN)
    val dirX = intent.getFloatExtra("dir_x", Float.NaN)
    val dirY = intent.getFloatExtra("dir_y", Float.NaN)
    val dirZ = intent.getFloatExtra("dir_z", Float.NaN)
    val maxDistance = intent.getFloatExtra("max_distance", 10f)
    val durationMs = intent.getLongExtra("duration_ms", 100)

    if (originX.isNaN() || originY.isNaN() || originZ.isNaN() ||
      dirX.isNaN() || dirY.isNaN() || dirZ.isNaN()) {
      return CommandResult(
        false,
        "Required: origin_x/y/z and dir_x/y/z",
        data = JSONObject().apply {
          put("usage", "Provide ray origin (origin_x/y/z) and direction (dir_x/y/z)")
        }
      )
    }

    // Normalize direction
    val origin = Vector3(originX, originY, originZ)
    // dir is normalized so that max_distance is a world distance. Origin (0, 1.6, 0) with dir (0,
    // 0, -2) and max_distance 10 gives the endpoint (0, 1.6, -10). All six origin and dir extras
    // must be present.
    val direction = Vector3(dirX, dirY, dirZ).normalize()
    val endpoint = Vector3(
      origin.x + direction.x * maxDistance,
      origin.y + direction.y * maxDistance,
      origin.z + direction.z * maxDistance
    )

    // Use scene's lineSegmentIntersect to find hit
    val hitInfo = activity.scene.lineSegmentIntersect(origin, endpoint)

    // A miss is a failure that echoes the ray, so the caller can see which segment was tested and
    // adjust it.
    if (hitInfo == null) {
      return CommandResult(
        false,
        "No hit detected",
        data = JSONObject().apply {
          put("ray_origin", origin.toJson())
          put("ray_direction", direction.toJson())
          put("ray_endpoint", endpoint.toJson())
          put("max_distance", maxDistance)
        }
      )
    }

    val entity = hitInfo.entity
    // A hit on geometry with no entity reports only the hit point and the scene-object handle.
    if (entity == null) {
      return CommandResult(
        false,
        "Hit detected but no entity associated",
        data = JSONObject().apply {
          put("hit_point", hitInfo.point.toJson())
          put("scene_object_handle", hitInfo.sceneObjectHandle)
        }
      )
    }

    // Check if entity has a Panel component and inject a panel touch event
    val dataModel = EntityContext.getDataModel()
      ?: return CommandResult(false, "DataModel not available")
    // The DataModel is fetched before the panel branch because the buttonclick fallback below
    // needs it whenever that branch does not return.
    val panel = entity.tryGetComponent<Panel>()

    if (panel != null) {
      // Get the SceneObjectSystem and the actual PanelSceneObject
      val sceneObjectSystem = try {
        activity.systemManager.findSystem<SceneObjectSystem>()
      } catch (e: Exception) {
        return CommandResult(false, "SceneObjectSystem not found: ${e.message}")
      }

      val sceneObjectFuture = sceneObjectSystem.getSceneObject(entity)
      val sceneObject = sceneObjectFuture?.getNow(null)

      if (sceneObject is PanelSceneObject) {
        val display = sceneObject.display()
        if (display != null) {
          // Calculate local coordinates from the hit's texture coordinates
          val hitPoint = hitInfo.point
          // Texture coordinates run 0–1 across the panel. For example, (0.25, 0.5) on a 1024×512
          // display puts the touch at (256, 256).
          val textureCoord = hitInfo.textureCoordinate

          // Convert texture coordinates (0-1) to pixel coordinates
          val localX = textureCoord.x * display.widthInPx
          val localY = textureCoord.y * display.heightInPx

          // Dispatch touch events - need two events: DOWN and UP
          val downTime = android.os.SystemClock.uptimeMillis()
          val eventTime = downTime
          val deviceId = 9999

          // Touch DOWN event
          val downEvent = android.view.MotionEvent.obtain(
            downTime,           // downTime
            eventTime,          // eventTime
            android.view.MotionEvent.ACTION_DOWN,
            localX,
            localY,
            1.0f,               // pressure
            1.0f,               // size
            0,                  // metaState
            1.0f,               // xPrecision
            1.0f,               // yPrecision
            deviceId,
            0                   // edgeFlags
          )
          downEvent.source = android.view.InputDevice.SOURCE_CLASS_POINTER
          // Clicks are dispatched with isTrueSource = false, while the hover path uses
          // true.
          display.dispatchEvent(downEvent, isTrueSource = false)
          downEvent.recycle()

          // Wait a bit for the duration
          Thread.sleep(durationMs)

          // Touch UP event
          val upEventTime = android.os.SystemClock.uptimeMillis()
          val upEvent = android.view.MotionEvent.obtain(
            downTime,           // downTime
            upEventTime,        // eventTime
            android.view.MotionEvent.ACTION_UP,
            localX,
            localY,
            1.0f,               // pressure
            1.0f,               // size
            0,                  // metaState
            1.0f,               // xPrecision
            1.0f,               // yPrecision
            deviceId,
            0                   // edgeFlags
          )
          upEvent.source = android.view.InputDevice.SOURCE_CLASS_POINTER
          display.dispatchEvent(upEvent, isTrueSource = false)
          upEvent.recycle()

          return CommandResult(
            true,
            "Ray click injected on panel",
            data = JSONObject().apply {
              put("entity_id", entity.id)
              put("hit_point", hitPoint.toJson())
              put("uv_x", textureCoord.x)
              put("uv_y", textureCoord.y)
              put("pixel_x", localX)
              put("pixel_y", localY)
              put("panel_width_px", display.widthInPx)
              put("panel_height_px", display.heightInPx)
              put("duration_ms", durationMs)

              // Get entity name if available
              val named = entity.tryGetComponent<Named>()
              if (named != null) {
                put("entity_name", named.name)
              }
            }
          )
        }
      }
    }

    // Fall back to a buttonclick event when no panel display was hit
    dataModel.sendEvent(entity, "buttonclick", ButtonClickEventArgs.fromHitInfo(hitInfo, dataModel))

    // The fallback payload comes from ButtonClickEventArgs.fromHitInfo, so listeners receive the
    // real hit. Success here only means the event was sent, not that any listener handled it.
    return CommandResult(
      true,
      "Ray click dispatched to entity",
      data = JSONObject().apply {
        put("entity_id", entity.id)
        put("hit_point", hitInfo.point.toJson())
        put("hit_normal", hitInfo.normal.toJson())

        // Get entity name if available
        val named = entity.tryGetComponent<Named>()
        if (named != null) {
          put("entity_name", named.name)
        }
      }
    )
  }

  /**
  * Inject a hover event on a panel at UV or pixel coordinates using PanelDisplay.dispatchEvent()
  */
  private fun injectPanelHover(intent: Intent): CommandResult {
    // Sends a single ACTION_HOVER_MOVE with pressure 0 and no DOWN or UP, so it updates hover
    // state without clicking. Coordinates follow the same order and clamping as
    // inject_panel_click.
    val entityId = intent.getLongExtra("entity_id", -1L)
    val entityName = intent.getStringExtra("entity_name")
    val u = intent.getFloatExtra("u", Float.NaN)
    val v = intent.getFloatExtra("v", Float.NaN)
    val px = intent.getFloatExtra("px", Float.NaN)
    val py = intent.getFloatExtra("py", Float.NaN)

    val dataModel = EntityContext.getDataModel()
      ?: return CommandResult(false, "DataModel not available")

    val entity = when {
      entityId >= 0L -> Entity(dataModel, entityId)
      !entityName.isNullOrEmpty() -> findEntityByName(entityName)
      else -> null
    }

    if (entity == null) {
      return CommandResult(false, "Entity not found. Provide entity_id or entity_name")
    }

    // Get Panel component
    val panel = entity.tryGetComponent<Panel>()
      ?: return CommandResult(false, "Entity does not have a Panel component")

    // Get SceneObjectSystem and PanelSceneObject
    val sceneObjectSystem = try {
      activity.systemManager.findSystem<SceneObjectSystem>()
    } catch (e: Exception) {
      return CommandResult(false, "SceneObjectSystem not found: ${e.message}")
    }

    val sceneObjectFuture = sceneObjectSystem.getSceneObject(entity)
    val sceneObject = sceneObjectFuture?.getNow(null)

    // Anything other than a ready PanelSceneObject, including a future that has not completed,
    // falls through to the not-ready failure at the end.
    if (sceneObject is PanelSceneObject) {
      val display = sceneObject.display()
        ?: return CommandResult(false, "Panel has no display attached")

      // Resolve UV coordinates (0-1)
      val uvCoords: Pair<Float, Float>

      if (!u.isNaN() && !v.isNaN()) {
        // Use UV coordinates (0-1)
        uvCoords = Pair(u.coerceIn(0f, 1f), v.coerceIn(0f, 1f))
      } else if (!px.isNaN() && !py.isNaN()) {
        // Use pixel coordinates
        uvCoords = Pair(
          (px / display.widthInPx).coerceIn(0f, 1f),
          (py / display.heightInPx).coerceIn(0f, 1f)
        )
      } else {
        // Default to center
        uvCoords = Pair(0.5f, 0.5f)
      }

      // Convert coordinates to pixel space
      val localX = uvCoords.first * display.widthInPx
      val localY = uvCoords.second * display.heightInPx

      // Create and dispatch hover MotionEvent
      val eventTime = android.os.SystemClock.uptimeMillis()
      // downTime and eventTime are the same instant because a hover has no preceding press.
      val motionEvent = android.view.MotionEvent.obtain(
        eventTime,                              // downTime
        eventTime,                              // eventTime
        android.view.MotionEvent.ACTION_HOVER_MOVE,  // action
        localX,                                 // x
        localY,                                 // y
        0.0f,                                   // pressure
        1.0f,                                   // size
        0,                                      // metaState
        1.0f,                                   // xPrecision
        1.0f,                                   // yPrecision
        9999,                                   // deviceId
        0                                       // edgeFlags
      )
      motionEvent.source = android.view.InputDevice.SOURCE_CLASS_POINTER

      // Dispatch hover event - this is simulated (isTrueSource=true)
      display.dispatchEvent(motionEvent, isTrueSource = true)
      motionEvent.recycle()

      return CommandResult(
        true,
        "Hover event sent at (${uvCoords.first}, ${uvCoords.second})",
        data = JSONObject().apply {
          put("entity_id", entity.id)
          put("uv_x", uvCoords.first)
          put("uv_y", uvCoords.second)
          put("pixel_x", localX)
          put("pixel_y", localY)
        }
      )
    }

    return CommandResult(false, "Panel SceneObject not ready")
  }

  /**
  * Get UI elements from a panel entity, via the accessibility tree or the View hierarchy
  */
  private fun getPanelUIElements(intent: Intent): CommandResult {
    // max_depth (default 10) limits the recursion depth. clickable_only keeps only interactable
    // elements. use_accessibility (default true) selects the accessibility walk. Compose views
    // always take the accessibility walk, whatever the flag says.
    val entityId = intent.getLongExtra("entity_id", -1L)
    val entityName = intent.getStringExtra("entity_name")
    val maxDepth = intent.getIntExtra("max_depth", 10)
    val clickableOnly = intent.getBooleanExtra("clickable_only", false)
    val useAccessibility = intent.getBooleanExtra("use_accessibility", true)

    val dataModel = EntityContext.getDataModel()
      ?: return CommandResult(false, "DataModel not available")

    val entity = when {
      entityId >= 0L -> Entity(dataModel, entityId)
      !entityName.isNullOrEmpty() -> findEntityByName(entityName)
      else -> null
    }

    if (entity == null) {
      return CommandResult(false, "Entity not found. Provide entity_id or entity_name")
    }

    val panel = entity.tryGetComponent<Panel>()
      ?: return CommandResult(false, "Entity does not have a Panel component")

    val sceneObjectSystem = try {
      activity.systemManager.findSystem<SceneObjectSystem>()
    } catch (e: Exception) {
      return CommandResult(false, "SceneObjectSystem not found: ${e.message}")
    }

    val sceneObjectFuture = sceneObjectSystem.getSceneObject(entity)
    val sceneObject = sceneObjectFuture?.getNow(null)

    when (sceneObject) {
      is PanelSceneObject -> {
        // Get rootView (may be null for Activity or Compose-based panels)
        val rootView = sceneObject.rootView
          ?: getDisplayRootView(sceneObject)
          ?: return CommandResult(false, "Panel has no rootView accessible (may be Direct-To-Surface without display rootView)")

        // Get panel size from display
        val display = sceneObject.display()
        // The pixel size comes from the display when there is one, otherwise from the root view's
        // laid-out size. The reported u and v are fractions of whichever size applied.
        val panelWidth = display?.widthInPx ?: rootView.width
        val panelHeight = display?.heightInPx ?: rootView.height

        val elements = mutableListOf<JSONObject>()

        // Check if this is a Compose view
        val isComposeUI = isComposeView(rootView)
        // view_based or compose_view means the scene object exposed rootView. activity_or_compose
        // means only the display's root view, found by reflection, was available.
        val panelType = when {
          sceneObject.rootView != null && !isComposeUI -> "view_based"
          sceneObject.rootView != null && isComposeUI -> "compose_view"
          sceneObject.display() != null -> "activity_or_compose"
          else -> "unknown"
        }

        // Use accessibility tree for Compose support, or fallback to View hierarchy
        if (useAccessibility || isComposeUI) {
          // Every traversal appends into the same elements list in visiting order, and that order
          // is the order of the returned elements array.
          traverseAccessibilityTree(rootView, 0, maxDepth, clickableOnly, panelWidth, panelHeight, elements)
        } else {
          // Traditional View tree traversal
          traverseViewHierarchy(rootView, 0, maxDepth, clickableOnly, panelWidth, panelHeight, elements)
        }

        return CommandResult(
          true,
          "Found ${elements.size} UI elements",
          data = JSONObject().apply {
            put("entity_id", entity.id)
            put("panel_width_px", panelWidth)
            put("panel_height_px", panelHeight)
            put("element_count", elements.size)
            put("panel_type", panelType)
            put("ui_framework", if (isComposeUI) "jetpack_compose" else "android_view")
            put("elements", JSONArray().apply {
              elements.forEach { put(it) }
            })
          }
        )
      }
      else -> {
        return CommandResult(false, "Panel SceneObject not ready")
      }
    }
  }

  /**
   * Matches on a substring of the class name, so any view class whose name contains ComposeView
   * counts, whatever its package.
   */
  private fun isComposeView(view: View): Boolean {
    val className = view.javaClass.name
    return className.contains("ComposeView") ||
      className.contains("AbstractComposeView") ||
      className.contains("AndroidComposeView")
  }

  private fun traverseAccessibilityTree(
    view: View,
    depth: Int,
    maxDepth: Int,
    clickableOnly: Boolean,
    panelWidth: Int, panelHeight: Int,
    elements: MutableList<JSONObject>,
  ) {
    // Stops once depth exceeds maxDepth, so with maxDepth 10 the depths 0 through 10 are visited.
    if (depth > maxDepth) return

    // For AndroidComposeView, use getAccessibilityNodeProvider().createAccessibilityNodeInfo(-1)
    // to navigate the virtual Compose a11y tree (virtual view ID -1 = root node).
    val className = view.javaClass.name
    // An AndroidComposeView that has a node provider is handed to the virtual-tree walk. Its child
    // Views are not visited by this method.
    if (className.contains("AndroidComposeView")) {
      val provider = view.accessibilityNodeProvider
      if (provider != null) {
        traverseComposeAccessibilityTree(
          view, provider, depth, maxDepth, clickableOnly, panelWidth, panelHeight, elements,
        )
        return
      }
    }

    // Get the accessibility node for this view
    val nodeInfo =
      try {
        // A throw here is treated as "no node": this view's own element is skipped, but its child
        // Views are still walked below.
        view.createAccessibilityNodeInfo()
      } catch (_: Exception) {
        null
      }

    if (nodeInfo != null) {
      // Sealed before getChild is used on it, as in every accessibility traversal in this class.
      sealAccessibilityNode(nodeInfo)
      addAccessibilityNodeElement(
        nodeInfo,
        depth,
        clickableOnly,
        panelWidth,
        panelHeight,
        elements,
      )

      // Traverse children via accessibility node info
      val childCount = nodeInfo.childCount
      // Direct accessibility children are added at depth + 1, and
      // traverseAccessibilityNodeChildren then adds their descendants. An exception on one child
      // is logged and the loop moves on to the next.
      for (i in 0 until childCount) {
        try {
          val child =
            @Suppress("DEPRECATION") nodeInfo.getChild(i)
              ?: continue
          sealAccessibilityNode(child)
          addAccessibilityNodeElement(
            child,
            depth + 1,
            clickableOnly,
            panelWidth,
            panelHeight,
            elements,
          )
          // Recursively traverse children of accessibility node
          traverseAccessibilityNodeChildren(
            child, depth + 1, maxDepth, clickableOnly, panelWidth, panelHeight, elements,
          )
          // Each child node is recycled after its subtree is finished, and the parent node once
          // all of its children are done.
          @Suppress("DEPRECATION") child.recycle()
        } catch (e: Exception) {
          Log.d(TAG, "Error traversing accessibility child: ${e.message}")
        }
      }
      @Suppress("DEPRECATION") nodeInfo.recycle()
    }

    // Also traverse regular views as fallback
    if (view is ViewGroup) {
      // Child Views are walked next regardless of what the accessibility pass found, each one
      // level deeper.
      for (i in 0 until view.childCount) {
        val child = view.getChildAt(i)
        traverseAccessibilityTree(
          child,
          depth + 1,
          maxDepth,
          clickableOnly,
          panelWidth,
          panelHeight,
          elements,
        )
      }
    }
  }

  /**
   * Adds every child of node at the given depth, then recurses with depth + 1. Because the depth
   * check happens on entry, a call past maxDepth adds nothing.
   */
  private fun traverseAccessibilityNodeChildren(
    node: AccessibilityNodeInfo,
    depth: Int,
    maxDepth: Int,
    clickableOnly: Boolean,
    panelWidth: Int, panelHeight: Int,
    elements: MutableList<JSONObject>,
  ) {
    if (depth > maxDepth) return
    val childCount = node.childCount
    for (i in 0 until childCount) {
      try {
        val child = @Suppress("DEPRECATION") node.getChild(i)
        if (child != null) {
          sealAccessibilityNode(child)
          addAccessibilityNodeElement(
            child,
            depth,
            clickableOnly,
            panelWidth,
            panelHeight,
            elements,
          )
          traverseAccessibilityNodeChildren(
            child, depth + 1, maxDepth, clickableOnly, panelWidth, panelHeight, elements,
          )
          @Suppress("DEPRECATION") child.recycle()
        }
      } catch (e: Exception) {
        Log.d(TAG, "Error traversing accessibility child: ${e.message}")
      }
    }
  }

  private fun addAccessibilityNodeElement(
    node: AccessibilityNodeInfo,
    depth: Int,
    clickableOnly: Boolean,
    panelWidth: Int, panelHeight: Int,
    elements: MutableList<JSONObject>,
  ) {
    // "Interactable" means clickable, long-clickable, focusable or checkable; this is the test
    // that clickable_only applies.
    val isInteractable =
      node.isClickable || node.isLongClickable || node.isFocusable || node.isCheckable
    val bounds = Rect()
    safeGetBoundsInScreen(node, bounds)
    // Compose nodes often have zero screen bounds — fall back to parent bounds
    val boundsInParent = Rect()
    try {
      node.getBoundsInParent(boundsInParent)
    } catch (_: Exception) {
      boundsInParent.set(0, 0, 0, 0)
    }
    // Screen bounds are used when both sides are positive; otherwise the parent-relative bounds
    // are used and reported in the same fields. For such a fallback element, px/py and u/v are
    // therefore relative to its parent.
    val effectiveBounds = if (bounds.width() > 0 && bounds.height() > 0) bounds else boundsInParent

    // Elements with no area under either kind of bounds are dropped, and so are non-interactable
    // ones when clickable_only is set.
    if (effectiveBounds.width() <= 0 || effectiveBounds.height() <= 0) return
    if (clickableOnly && !isInteractable) return

    val cx = (effectiveBounds.left + effectiveBounds.right) / 2f
    val cy = (effectiveBounds.top + effectiveBounds.bottom) / 2f
    // Example: bounds (100, 200)–(300, 260) on a 1000×500 panel give the centre (200, 230) with
    // u=0.2 and v=0.46, ready to pass as u/v to inject_panel_click. With a panel size of 0, u and
    // v fall back to 0.
    val u = if (panelWidth > 0) cx / panelWidth else 0f
    val v = if (panelHeight > 0) cy / panelHeight else 0f

    val elem = JSONObject()
    // The class name falls back to "Unknown" when it is missing or unreadable.
    elem.put("class", safeGetClassName(node) ?: "Unknown")
    elem.put("depth", depth)
    val boundsObj = JSONObject()
    boundsObj.put("left", effectiveBounds.left)
    boundsObj.put("top", effectiveBounds.top)
    boundsObj.put("right", effectiveBounds.right)
    boundsObj.put("bottom", effectiveBounds.bottom)
    boundsObj.put("width", effectiveBounds.width())
    boundsObj.put("height", effectiveBounds.height())
    elem.put("bounds", boundsObj)
    val centerObj = JSONObject()
    centerObj.put("px", cx)
    centerObj.put("py", cy)
    centerObj.put("u", u)
    centerObj.put("v", v)
    elem.put("center", centerObj)
    elem.put("clickable", node.isClickable)
    elem.put("long_clickable", node.isLongClickable)
    elem.put("focusable", node.isFocusable)
    elem.put("enabled", node.isEnabled)
    elem.put("visible", node.isVisibleToUser)
    elem.put("checkable", node.isCheckable)
    elem.put("checked", node.isChecked)
    elem.put("scrollable", node.isScrollable)
    elem.put("editable", node.isEditable)
    safeGetText(node)?.let { elem.put("text", it) }
    safeGetContentDescription(node)?.let { elem.put("content_description", it) }
    // Compose-specific: hint text and state description
    try {
      // Each of these optional reads is wrapped separately, so a node that throws on one field
      // only loses that field.
      node.hintText?.let { elem.put("hint", it.toString()) }
    } catch (_: Exception) {}
    safeGetViewIdResourceName(node)?.let { elem.put("id", it) }
    // stateDescription exists only from API 30 (Android R), hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        node.stateDescription?.let { elem.put("state_description", it.toString()) }
      } catch (_: Exception) {}
    }
    // Available actions
    val actions = mutableListOf<String>()
    try {
      for (action in node.actionList) {
        // Each action is named by its label when it has one, otherwise "action_" followed by its
        // numeric ID.
        actions.add(action.label?.toString() ?: "action_${action.id}")
      }
    } catch (_: Exception) {}
    if (actions.isNotEmpty()) {
      val actionsArr = JSONArray()
      actions.forEach { actionsArr.put(it) }
      elem.put("actions", actionsArr)
    }
    elements.add(elem)
  }

  /**
   * Traverse Compose virtual accessibility tree.
   * Starts from the root virtual view (-1) obtained from the provider and walks its children.
   */
  private fun traverseComposeAccessibilityTree(
    view: View,
    provider: AccessibilityNodeProvider,
    depth: Int,
    maxDepth: Int,
    clickableOnly: Boolean,
    panelWidth: Int, panelHeight: Int,
    elements: MutableList<JSONObject>,
  ) {
    // Get root virtual accessibility node (-1 = host view)
    val rootNode = provider.createAccessibilityNodeInfo(-1)
    // Without a root node nothing from this Compose view is reported. The caller has already
    // returned from its own walk, so there is no fallback to the View tree.
    if (rootNode == null) {
      Log.d(TAG, "Could not get root node from AccessibilityNodeProvider")
      return
    }
    sealAccessibilityNode(rootNode)
    traverseComposeNode(
      provider, rootNode, -1, depth, maxDepth, clickableOnly,
      panelWidth, panelHeight, elements,
    )
    @Suppress("DEPRECATION") rootNode.recycle()
  }

  /**
   * Recursively walk a Compose virtual a11y node and its children.
   * Children are reached via node.getChild(i).
   */
  private fun traverseComposeNode(
    provider: AccessibilityNodeProvider,
    node: AccessibilityNodeInfo,
    virtualViewId: Int,
    depth: Int,
    maxDepth: Int,
    clickableOnly: Boolean,
    panelWidth: Int, panelHeight: Int,
    elements: MutableList<JSONObject>,
  ) {
    // Uses the same element fields and filtering as addAccessibilityNodeElement, plus
    // virtual_view_id, and defaults the class to "ComposeNode". Children are visited even when
    // this node is filtered out, so clickable descendants of a non-clickable container still
    // appear.
    if (depth > maxDepth) return

    val isInteractable =
      node.isClickable || node.isLongClickable || node.isFocusable || node.isCheckable
    val bounds = Rect()
    // Compose nodes often have zero screen bounds — fall back to parent bounds
    safeGetBoundsInScreen(node, bounds)
    val boundsInParent = Rect()
    try {
      node.getBoundsInParent(boundsInParent)
    } catch (_: Exception) {
      boundsInParent.set(0, 0, 0, 0)
    }
    val effectiveBounds = if (bounds.width() > 0 && bounds.height() > 0) bounds else boundsInParent

    // Add this node if it has valid bounds and passes filters
    if (effectiveBounds.width() > 0 && effectiveBounds.height() > 0) {
      if (!clickableOnly || isInteractable) {
        val centerX = (effectiveBounds.left + effectiveBounds.right) / 2f
        val centerY = (effectiveBounds.top + effectiveBounds.bottom) / 2f
        val u = if (panelWidth > 0) centerX / panelWidth else 0f
        val v = if (panelHeight > 0) centerY / panelHeight else 0f

        val elem = JSONObject()
        elem.put("class", safeGetClassName(node) ?: "ComposeNode")
        elem.put("depth", depth)
        elem.put("virtual_view_id", virtualViewId)
        val boundsObj = JSONObject()
        boundsObj.put("left", effectiveBounds.left)
        boundsObj.put("top", effectiveBounds.top)
        boundsObj.put("right", effectiveBounds.right)
        boundsObj.put("bottom", effectiveBounds.bottom)
        boundsObj.put("width", effectiveBounds.width())
        boundsObj.put("height", effectiveBounds.height())
        elem.put("bounds", boundsObj)
        val centerObj = JSONObject()
        centerObj.put("px", centerX)
        centerObj.put("py", centerY)
        centerObj.put("u", u)
        centerObj.put("v", v)
        elem.put("center", centerObj)
        elem.put("clickable", node.isClickable)
        elem.put("long_clickable", node.isLongClickable)
        elem.put("focusable", node.isFocusable)
        elem.put("enabled", node.isEnabled)
        elem.put("visible", node.isVisibleToUser)
        elem.put("checkable", node.isCheckable)
        elem.put("checked", node.isChecked)
        elem.put("scrollable", node.isScrollable)
        elem.put("editable", node.isEditable)
        safeGetText(node)?.let { elem.put("text", it) }
        safeGetContentDescription(node)?.let { elem.put("content_description", it) }
        try {
          node.hintText?.let { elem.put("hint", it.toString()) }
        } catch (_: Exception) {}
        safeGetViewIdResourceName(node)?.let { elem.put("id", it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          try {
            node.stateDescription?.let { elem.put("state_description", it.toString()) }
          } catch (_: Exception) {}
        }
        // Available actions
        val actions = mutableListOf<String>()
        try {
          for (action in node.actionList) {
            actions.add(action.label?.toString() ?: "action_${action.id}")
          }
        } catch (_: Exception) {}
        if (actions.isNotEmpty()) {
          val actionsArr = JSONArray()
          actions.forEach { actionsArr.put(it) }
          elem.put("actions", actionsArr)
        }
        elements.add(elem)
      }
    }

    // Recurse into children.
    val childCount = node.childCount
    // Each child is sealed before it is read and recycled once its subtree is done. An exception
    // on one child is logged and that child is skipped.
    for (i in 0 until childCount) {
      try {
        // We use node.getChild(i) which works on the sealed copies.
        val child = @Suppress("DEPRECATION") node.getChild(i)
        if (child != null) {
          sealAccessibilityNode(child)
          // Extract the virtual view ID of this child (low 32 bits of the source node ID)
          val childVirtualId =
            try {
              // mSourceNodeId is a non-public field, so where reflection is refused the reported
              // virtual_view_id is only the child's position. The mask keeps the low 32 bits: a
              // source ID of 0x0000000500000007 gives 7.
              val field = AccessibilityNodeInfo::class.java.getDeclaredField("mSourceNodeId")
              field.isAccessible = true
              val sourceId = field.getLong(child)
              val id = sourceId and 0xFFFFFFFFL
              id.toInt()
            } catch (_: Exception) {
              i // Fallback: use child index as virtual ID
            }
          traverseComposeNode(
            provider, child, childVirtualId, depth + 1, maxDepth, clickableOnly,
            panelWidth, panelHeight, elements,
          )
          @Suppress("DEPRECATION") child.recycle()
        }
      } catch (e: Exception) {
        Log.d(TAG, "Error traversing Compose child node: ${e.message}")
      }
    }
  }

  private fun traverseAccessibilityNode(
      node: AccessibilityNodeInfo,
      depth: Int,
      maxDepth: Int,
      clickableOnly: Boolean,
      panelWidth: Int,
      panelHeight: Int,
      elements: MutableList<JSONObject>,
      rootView: View? = null
  ) {
    if (depth > maxDepth) return

    val isClickable =
        node.isClickable || node.isLongClickable || node.isFocusable || node.isCheckable
    if (clickableOnly && !isClickable) {
      // Still recurse into children to find clickable descendants
      for (i in 0 until node.childCount) {
        val child = node.getChild(i)
        if (child != null) {
          traverseAccessibilityNode(
              child, depth + 1, maxDepth, clickableOnly, panelWidth, panelHeight, elements)
          child.recycle() // Recycle child after recursion completes
        }
      }
      return
    }

    val bounds = Rect()
    node.getBoundsInScreen(bounds)

    // 如果 boundsInScreen 无效，尝试使用 boundsInParent
    if (bounds.width() <= 0 || bounds.height() <= 0) {
      val boundsInParent = Rect()
      node.getBoundsInParent(boundsInParent)
      bounds.set(boundsInParent)
    }

    // 计算中心点坐标（像素）和 0-1 坐标
    val centerX = (bounds.left + bounds.right) / 2f
    val centerY = (bounds.top + bounds.bottom) / 2f
    val u = if (panelWidth > 0) centerX / panelWidth else 0f
    val v = if (panelHeight > 0) centerY / panelHeight else 0f

    // 只添加 bounds 有效的节点
    if (bounds.width() > 0 && bounds.height() > 0) {
      val element = JSONObject()
      element.put("class", node.className?.toString() ?: "Unknown")
      element.put("depth", depth)

      // 添加边界信息
      val boundsJson = JSONObject()
      boundsJson.put("left", bounds.left)
      boundsJson.put("top", bounds.top)
      boundsJson.put("right", bounds.right)
      boundsJson.put("bottom", bounds.bottom)
      boundsJson.put("width", bounds.width())
      boundsJson.put("height", bounds.height())
      element.put("bounds", boundsJson)

      // 添加中心点坐标（像素和uv）
      val centerJson = JSONObject()
      centerJson.put("px", centerX)
      centerJson.put("py", centerY)
      centerJson.put("u", u)
      centerJson.put("v", v)
      element.put("center", centerJson)

      // 添加交互属性
      element.put("clickable", node.isClickable)
      element.put("long_clickable", node.isLongClickable)
      element.put("focusable", node.isFocusable)
      element.put("enabled", node.isEnabled)
      element.put("visible", node.isVisibleToUser)
      element.put("checkable", node.isCheckable)
      element.put("checked", node.isChecked)
      element.put("scrollable", node.isScrollable)
      element.put("editable", node.isEditable)

      // 添加文本内容
      node.text?.let { element.put("text", it.toString()) }
      node.contentDescription?.let { element.put("content_description", it.toString()) }
      node.hintText?.let { element.put("hint", it.toString()) }

      // 添加资源 ID
      node.viewIdResourceName?.let { element.put("id", it) }

      // 添加状态描述 (API 30+)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        node.stateDescription?.let { element.put("state_description", it.toString()) }
      }

      // 添加可用操作列表
      val actions = mutableListOf<String>()
      for (action in node.actionList) {
        val actionLabel = action.label
        if (actionLabel != null) {
          actions.add(actionLabel.toString())
        } else {
          actions.add("action_${action.id}")
        }
      }
      if (actions.isNotEmpty()) {
        val actionsJson = JSONArray()
        for (actionItem in actions) {
          actionsJson.put(actionItem)
        }
        element.put("actions", actionsJson)
      }

      elements.add(element)
    }

    // 递归遍历子节点
    for (i in 0 until node.childCount) {
      val child = node.getChild(i)
      if (child != null) {
        traverseAccessibilityNode(
            child, depth + 1, maxDepth, clickableOnly, panelWidth, panelHeight, elements)
        // Recycle child after recursion completes
        child.recycle()
      }
    }
  }

  /**
   * The View-tree walk, used when use_accessibility is false on a non-Compose panel. Here
   * clickable_only tests clickable, long-clickable or focusable (not checkable, unlike the
   * accessibility walk), and it still descends into views it filters out.
   */
  private fun traverseViewHierarchy(
      view: View,
      depth: Int,
      maxDepth: Int,
      clickableOnly: Boolean,
      panelWidth: Int,
      panelHeight: Int,
      elements: MutableList<JSONObject>
  ) {
    if (depth > maxDepth) return

    val isClickable = view.isClickable || view.isLongClickable || view.isFocusable
    if (clickableOnly && !isClickable) {
      // Still recurse into children to find clickable descendants
      if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
          traverseViewHierarchy(
              view.getChildAt(i),
              depth + 1,
              maxDepth,
              clickableOnly,
              panelWidth,
              panelHeight,
              elements)
        }
      }
      return
    }

    val bounds = Rect()
    // Zero-size elements are kept here, unlike in the accessibility walks, and the boolean result
    // of getGlobalVisibleRect is not checked.
    view.getGlobalVisibleRect(bounds)

    // 计算中心点坐标（像素）和 0-1 坐标
    val centerX = (bounds.left + bounds.right) / 2f
    val centerY = (bounds.top + bounds.bottom) / 2f
    val u = if (panelWidth > 0) centerX / panelWidth else 0f
    val v = if (panelHeight > 0) centerY / panelHeight else 0f

    val element = JSONObject()
    element.put("class", view.javaClass.simpleName)
    element.put("depth", depth)

    // 添加边界信息
    val boundsJson = JSONObject()
    boundsJson.put("left", bounds.left)
    boundsJson.put("top", bounds.top)
    boundsJson.put("right", bounds.right)
    boundsJson.put("bottom", bounds.bottom)
    boundsJson.put("width", bounds.width())
    boundsJson.put("height", bounds.height())
    element.put("bounds", boundsJson)

    // 添加中心点坐标（像素和uv）
    val centerJson = JSONObject()
    centerJson.put("px", centerX)
    centerJson.put("py", centerY)
    centerJson.put("u", u)
    centerJson.put("v", v)
    element.put("center", centerJson)

    // 添加交互属性
    element.put("clickable", view.isClickable)
    element.put("long_clickable", view.isLongClickable)
    element.put("focusable", view.isFocusable)
    element.put("enabled", view.isEnabled)
    // visible reflects only this view's own visibility flag, not whether a parent hides it.
    element.put("visible", view.visibility == View.VISIBLE)

    // 添加内容描述
    view.contentDescription?.let { element.put("content_description", it.toString()) }

    // 添加资源 ID
    if (view.id != View.NO_ID) {
      // A resource entry name is reported as id. An ID without a resource entry, such as a
      // generated one, falls back to the raw integer in id_int.
      try {
        val resourceName = view.resources.getResourceEntryName(view.id)
        element.put("id", resourceName)
      } catch (e: Exception) {
        element.put("id_int", view.id)
      }
    }

    // 如果是 TextView，获取文本内容
    if (view is TextView) {
      // TextView includes subclasses such as Button and EditText, so buttons also get their text
      // and hint reported.
      view.text?.let { element.put("text", it.toString()) }
      view.hint?.let { element.put("hint", it.toString()) }
    }

    // 如果是 Button，添加按钮特定信息
    if (view is Button) {
      element.put("is_button", true)
    }

    // 添加 ViewTag（如果存在）
    view.tag?.let { element.put("tag", it.toString()) }

    elements.add(element)

    // 如果是 ViewGroup，递归遍历子节点
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        traverseViewHierarchy(
            view.getChildAt(i), depth + 1, maxDepth, clickableOnly, panelWidth, panelHeight, elements)
      }
    }
  }

  /**
   * Convert Vector3 to JSONObject.
   */
  internal fun Vector3.toJson(): JSONObject {
    // A member extension, so it can only be used inside this class. Produces
    // {"x":..,"y":..,"z":..}.
    return JSONObject().apply {
      put("x", this@toJson.x)
      put("y", this@toJson.y)
      put("z", this@toJson.z)
    }
  }

  // ========================================================================
  // Phase 2: Interaction Commands
  // ========================================================================

  /** CLICK_PANEL_VIEW: Simulate clicking on a UI element in a Panel */
  private fun clickPanelView(intent: Intent): CommandResult {
    // 1. 获取参数
    val entityId = intent.getLongExtra("entity_id", -1L)
    // Needs a View-based panel: only sceneObject.rootView is used, with no fallback to the
    // display's root view. Compose or activity panels therefore fail with the Direct-To-Surface
    // message. resource_id takes precedence over text when both are given.
    val entityName = intent.getStringExtra("entity_name")
    val resourceId = intent.getStringExtra("resource_id")
    val text = intent.getStringExtra("text")

    // 2. 获取 DataModel
    val dataModel = EntityContext.getDataModel() ?: return CommandResult(false, "DataModel not available")

    // 3. 获取实体
    val entity =
        when {
          entityId >= 0 -> Entity(dataModel, entityId)
          !entityName.isNullOrEmpty() -> findEntityByName(entityName)
          else -> null
        }

    if (entity == null) return CommandResult(false, "Entity not found. Provide entity_id or entity_name")

    // 4. 检查是否有 Panel 组件
    val componentManager = EntityContext.getComponentManager()!!
    val panelTypeId = componentManager.typeID(Panel::class)
    val panelPool = entity.dataModel.getOrCreatePool(Panel::class)
    // A null read here means the entity has no Panel component.
    val panelComponent = entity.tryReadIntoComponent(panelPool.borrow(entity.id), panelTypeId) as Panel?
    if (panelComponent == null) return CommandResult(false, "Entity does not have a Panel component")

    // 5. 获取 SceneObjectSystem 并找到对应实体的 SceneObject
    val sceneObjectSystem = try {
      activity.systemManager.findSystem<SceneObjectSystem>()
    } catch (e: Exception) {
      return CommandResult(false, "SceneObjectSystem not found: ${e.message}")
    }

    // 6. 获取 Panel 的 rootView
    // 使用 SceneObjectSystem 的 getSceneObject 方法获取实体的 SceneObject
    val sceneObject = sceneObjectSystem.getSceneObject(entity)?.getNow(null) as SceneObject?
    if (sceneObject !is PanelSceneObject) return CommandResult(false, "Panel SceneObject not ready")

    // Unlike clickUIElement and getPanelUIElements, there is no reflective fallback to the
    // display's root view here.
    val rootView = sceneObject.rootView ?: return CommandResult(false, "Panel has no rootView (may be Direct-To-Surface)")

    // 7. 查找目标 View
    var targetView: View? = null
    var viewDescription = ""

    when {
      // 通过 resource ID 查找
      !resourceId.isNullOrEmpty() -> {
        // getIdentifier resolves a bare entry name such as "submit_button" in the app's own
        // package and returns 0 when it does not exist. findViewById can still return null when
        // the ID exists but is not under this root.
        val resId = activity.resources.getIdentifier(resourceId, "id", activity.packageName)
        if (resId != 0) {
          targetView = rootView.findViewById(resId)
          viewDescription = "resource_id=$resourceId"
        } else {
          return CommandResult(false, "Resource ID '$resourceId' not found in package")
        }
      }
      // 通过文本查找（遍历整个 View 树查找包含该文本的 View）
      !text.isNullOrEmpty() -> {
        // Depth-first, returning the first TextView whose text contains the argument, ignoring
        // case. For example, "save" matches a button labelled "Save draft".
        targetView = findViewByText(rootView, text)
        viewDescription = "text='$text'"
      }
      else -> {
        return CommandResult(false, "Either resource_id or text must be provided")
      }
    }

    if (targetView == null) return CommandResult(false, "View not found with $viewDescription")

    // 8. 执行点击（在主线程中执行）
    var clickPerformed = false
    // performClick is posted to the view's message queue rather than called directly. A false
    // return is logged as a warning naming the view description.
    targetView.post(
        Runnable {
          try {
            // 优先使用 performClick（处理 accessibility 事件）
            val handled = targetView.performClick()
            if (!handled) {
              // 这里仅报告 performClick 的结果
              Log.w(TAG, "performClick returned false for $viewDescription, View may not have a click listener")
              clickPerformed = false
            } else {
              clickPerformed = true
            }
          } catch (e: Exception) {
            clickPerformed = false
            Log.e(TAG, "Error performing click on $viewDescription", e)
          }
        })

    // 等待点击执行（这是异步的，但我们将立即返回结果）
    Thread.sleep(100)

    val data =
        JSONObject().apply {
          put("entity_id", entity.id)
          put("view_class", targetView.javaClass.simpleName)
          put("view_description", viewDescription)
          put("is_clickable", targetView.isClickable)
          put("is_enabled", targetView.isEnabled)

          // 添加 View 的位置信息
          val bounds = Rect()
          // The reported bounds are the view's global visible rect, read on the calling thread
          // after the wait.
          targetView.getGlobalVisibleRect(bounds)
          put(
              "bounds",
              JSONObject().apply {
                put("left", bounds.left)
                put("top", bounds.top)
                put("right", bounds.right)
                put("bottom", bounds.bottom)
              })
        }

    return CommandResult(true, "Click performed on $viewDescription", data)
  }

  /**
   * Pre-order depth-first: a view is checked before its children, and earlier siblings with their
   * whole subtrees are searched before later siblings.
   */
  private fun findViewByText(view: View, text: String): View? {
    if (view is TextView) {
      val viewText = view.text
      if (viewText != null && viewText.toString().contains(text, ignoreCase = true)) {
        return view
      }
    }
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        val child = view.getChildAt(i)
        val found = findViewByText(child, text)
        if (found != null) {
          return found
        }
      }
    }
    return null
  }

  /**
   * Sends a "buttonclick" event to the entity without casting any ray. The HitInfo is built around
   * the entity's Transform position, or (0, 0, 0) when it has none, and converted by
   * ButtonClickEventArgs.fromHitInfo. inject_ray_click uses the same conversion for non-panel
   * hits.
   */
  private fun triggerEntityButtonClick(intent: Intent): CommandResult {
    val entityId = intent.getLongExtra("entity_id", -1)
    val entityName = intent.getStringExtra("entity_name")

    val dm = EntityContext.getDataModel() as? DataModel
        ?: return CommandResult(false, "DataModel not available")

    val entity =
        if (entityId >= 0) {
          Entity(dm, entityId)
        } else if (!entityName.isNullOrEmpty()) {
          findEntityByName(entityName)
        } else {
          return CommandResult(false, "Entity not found. Provide entity_id or entity_name")
        }

    // findEntityByName returns null for an unknown name, which gives the same message as a missing
    // selector.
    if (entity == null) {
      return CommandResult(false, "Entity not found. Provide entity_id or entity_name")
    }

    val cm = EntityContext.getComponentManager() as ComponentManager
    val transformTypeId = cm.typeID(Transform::class)
    val transformPool = entity.dataModel.getOrCreatePool(Transform::class)
    val transformView = transformPool.borrow(entity.id)
    val transformComponent = entity.tryReadIntoComponent(transformView, transformTypeId) as? Transform

    val entityPosition = transformComponent?.transform?.t ?: Vector3(0f, 0f, 0f)
    val hitPoint = entityPosition

    val hitInfo =
        HitInfo(
            entity,
            0L,
            0,
            0,
            0f,
            hitPoint,
            Vector3(0f, 0f, 1f),
            Vector2(0.5f, 0.5f),
        )

    val eventArgs = ButtonClickEventArgs.fromHitInfo(hitInfo, dm)

    dm.sendEvent(entity, "buttonclick", eventArgs)

    // The description prefers entity_name. If both are sent, the ID chooses the entity but the
    // message names the entity_name.
    val entityDesc = if (!entityName.isNullOrEmpty()) "entity '$entityName'" else "entity $entityId"
    val data =
        JSONObject().apply {
          put("entity_id", entity.id)
          put("hit_point", entityPosition.toJson())
          if (transformComponent != null) {
            put("entity_position", transformComponent.transform.t.toJson())
          }
        }
    Log.i(TAG, "Triggered ButtonClickEventArgs on $entityDesc at $hitPoint")
    return CommandResult(true, "ButtonClickEventArgs triggered on $entityDesc", data)
  }

  internal fun Quaternion.toJson(): JSONObject {
    // Writes all four quaternion components, in x, y, z, w order.
    return JSONObject().apply {
      put("x", x)
      put("y", y)
      put("z", z)
      put("w", w)
    }
  }

  /**
   * Finds the panel the same way inject_panel_click does, then clicks in priority order: explicit
   * x/y display pixels first, then the index-th accessibility match for text, content_description,
   * resource_id or test_tag, otherwise a failure with guidance. index defaults to 0, the first
   * match in tree order.
   */
  private fun clickUIElement(intent: Intent): CommandResult {
    Log.d(TAG, "clickUIElement called")
    val entityId = intent.getLongExtra("entity_id", -1)
    val entityName = intent.getStringExtra("entity_name")
    val text = intent.getStringExtra("text")
    val contentDescription = intent.getStringExtra("content_description")
    val resourceId = intent.getStringExtra("resource_id")
    val testTag = intent.getStringExtra("test_tag")
    val matchIndex = intent.getIntExtra("index", 0)
    val useAccessibilityAction = intent.getBooleanExtra("use_accessibility_action", true)
    val directX = intent.getFloatExtra("x", Float.NaN)
    val directY = intent.getFloatExtra("y", Float.NaN)

    Log.d(
        TAG,
        "clickUIElement: entity_id=$entityId, entity_name=$entityName, text=$text, content_description=$contentDescription",
    )

    // x and y only count as a pair. Unlike inject_panel_click they are raw display pixels and are
    // not clamped, and they override any search criteria sent alongside them.
    val hasCoords = !directX.isNaN() && !directY.isNaN()
    val hasSearchCriteria = !text.isNullOrEmpty() || !contentDescription.isNullOrEmpty() ||
        !resourceId.isNullOrEmpty() || !testTag.isNullOrEmpty()

    if (!hasSearchCriteria && !hasCoords) {
      return CommandResult(
          false,
          "At least one search parameter required: text, content_description, resource_id, test_tag, or x/y coordinates",
      )
    }

    // The safe cast means a return that is not a DataModel counts as unavailable too.
    val dm = EntityContext.getDataModel() as? DataModel
        ?: return CommandResult(false, "DataModel not available")

    val entity =
        if (entityId >= 0) {
          Entity(dm, entityId)
        } else if (!entityName.isNullOrEmpty()) {
          findEntityByName(entityName)
        } else {
          return CommandResult(false, "Entity not found. Provide entity_id or entity_name")
        }

    if (entity == null) {
      return CommandResult(false, "Entity not found. Provide entity_id or entity_name")
    }

    val cm = EntityContext.getComponentManager() as ComponentManager
    val panelTypeId = cm.typeID(Panel::class)
    val panelPool = entity.dataModel.getOrCreatePool(Panel::class)
    val panelView = panelPool.borrow(entity.id)
    val panel = entity.tryReadIntoComponent(panelView, panelTypeId) as? Panel
        ?: return CommandResult(false, "Entity does not have a Panel component")

    val sceneObjectSystem =
        try {
          activity.systemManager.findSystem(SceneObjectSystem::class) as SceneObjectSystem
        } catch (e: Exception) {
          return CommandResult(false, "SceneObjectSystem not found: ${e.message}")
        }

    val sceneObjectFuture = sceneObjectSystem.getSceneObject(entity)
    // Non-blocking: null when the scene object has not been created yet
    val sceneObject = sceneObjectFuture?.getNow(null)

    // "Not ready" covers both a missing scene object and one still being created, since
    // getNow(null) does not wait.
    if (sceneObject !is PanelSceneObject) {
      return CommandResult(false, "Panel SceneObject not ready")
    }

    val display = sceneObject.display() ?: return CommandResult(false, "Panel has no display attached")

    // Captured here for the guidance response sent when no element is found.
    val panelWidth = display.widthInPx
    val panelHeight = display.heightInPx

    // Priority 1: Direct coordinate click
    if (hasCoords) {
      // injectClickAtCoordinates blocks for 100 ms between DOWN and UP. Any exception from
      // dispatch becomes a failed result.
      return try {
        injectClickAtCoordinates(display, directX, directY)
        val data =
            JSONObject().apply {
              put("entity_id", entity.id)
              put("click_method", "touch_injection")
              put("success", true)
              put("x", directX)
              put("y", directY)
            }
        CommandResult(true, "Clicked at coordinates ($directX, $directY)", data)
      } catch (e: Exception) {
        CommandResult(false, "Click failed: ${e.message}")
      }
    }

    // Priority 2: Try accessibility tree search
    // Use the panel's own root view, falling back to the display's root view
    val directRootView = sceneObject.rootView
    // The display's reflected root view lets Compose or activity panels without
    // sceneObject.rootView still be searched.
    val displayRootView = directRootView ?: getDisplayRootView(sceneObject)
    Log.d(TAG, "clickUIElement: rootView=${displayRootView != null}, sceneObject.rootView=${directRootView != null}")

    if (displayRootView != null) {
      val accessibilityResult =
          searchAndClickViaAccessibility(
              rootView = displayRootView,
              text = text,
              contentDescription = contentDescription,
              resourceId = resourceId,
              testTag = testTag,
              matchIndex = matchIndex,
              panel = sceneObject,
              display = display,
              useAccessibilityAction = useAccessibilityAction,
              entityId = entity.id,
          )
      // A null result means no match, or an exception during the search, so control falls through
      // to the guidance failure. An out-of-range index comes back as its own failure instead.
      if (accessibilityResult != null) {
        return accessibilityResult
      }
    }

    // Priority 3: Return helpful guidance for Compose panels that don't support accessibility
    Log.d(TAG, "clickUIElement: no element found via accessibility, falling back")
    val searchCriteria = buildSearchCriteriaString(text, contentDescription, resourceId, testTag)
    val errorMessage =
        "Could not find UI element matching: $searchCriteria. " +
            "For Compose panels, use inject_panel_click with pixel coordinates, or add testTag/contentDescription to your Compose UI."

    val data =
        JSONObject().apply {
          put("entity_id", entity.id)
          put("panel_width", panelWidth)
          put("panel_height", panelHeight)
          // panel_type here only records whether sceneObject.rootView existed.
          put("panel_type", if (directRootView != null) "view_based" else "compose_or_activity")
          put("suggestion", "Use debug_inject_panel_click with --px and --py coordinates")
        }
    return CommandResult(false, errorMessage, data)
  }

  private fun searchAndClickViaAccessibility(
      rootView: View,
      text: String?,
      contentDescription: String?,
      resourceId: String?,
      testTag: String?,
      matchIndex: Int,
      panel: PanelSceneObject,
      display: PanelDisplay,
      useAccessibilityAction: Boolean,
      entityId: Long,
  ): CommandResult? {
    Log.d(TAG, "searchAndClickViaAccessibility: starting search")
    try {
      // Returns null when there is no root node, no match, or any exception, so the caller can
      // fall through. Every other outcome returns a result. Matches are copies, and each normal
      // return path recycles them together with the root node.
      val rootNode = rootView.createAccessibilityNodeInfo()
      if (rootNode == null) {
        Log.w(TAG, "searchAndClickViaAccessibility: createAccessibilityNodeInfo returned null")
        return null
      }

      sealAccessibilityNode(rootNode)

      val matchingNodes = mutableListOf<AccessibilityNodeInfo>()
      Log.d(TAG, "searchAndClickViaAccessibility: finding matching nodes")
      findMatchingNodes(rootNode, text, contentDescription, resourceId, testTag, matchingNodes)
      Log.d(TAG, "searchAndClickViaAccessibility: found ${matchingNodes.size} matches")

      if (matchingNodes.isEmpty()) {
        rootNode.recycle()
        Log.d(TAG, "searchAndClickViaAccessibility: no matches found")
        return null
      }

      // index is zero-based: with 3 matches, index 2 is the last one and index 3 fails with the
      // match count.
      if (matchIndex >= matchingNodes.size) {
        val searchCriteria = buildSearchCriteriaString(text, contentDescription, resourceId, testTag)
        matchingNodes.forEach { it.recycle() }
        rootNode.recycle()
        return CommandResult(
            false,
            "Index $matchIndex out of range. Found ${matchingNodes.size} matches for: $searchCriteria",
        )
      }

      val targetNode = matchingNodes[matchIndex]
      val clickResult =
          performClickOnNode(
              targetNode,
              panel,
              display,
              useAccessibilityAction,
          )

      // Details are read from the same node copy after the click, and the copies are recycled only
      // after these reads.
      val elementText = safeGetText(targetNode)
      val elementDescription = safeGetContentDescription(targetNode)
      val elementResourceId = safeGetViewIdResourceName(targetNode)
      val elementClassName = safeGetClassName(targetNode)

      val bounds = Rect()
      safeGetBoundsInScreen(targetNode, bounds)

      matchingNodes.forEach { it.recycle() }
      rootNode.recycle()

      val data =
          JSONObject().apply {
            put("entity_id", entityId)
            put("matches_found", matchingNodes.size)
            put("clicked_index", matchIndex)
            // Records which path performClickOnNode took: the accessibility action, or touch
            // injection at the centre of the node's screen bounds.
            put("click_method", if (clickResult.usedAccessibility) "accessibility_action" else "touch_injection")
            put("success", clickResult.success)
            if (elementText != null) put("text", elementText)
            if (elementDescription != null) put("content_description", elementDescription)
            if (elementResourceId != null) put("resource_id", elementResourceId)
            if (elementClassName != null) put("class", elementClassName)
            put(
                "bounds",
                JSONObject().apply {
                  put("left", bounds.left)
                  put("top", bounds.top)
                  put("right", bounds.right)
                  put("bottom", bounds.bottom)
                },
            )
            put(
                "center",
                JSONObject().apply {
                  put("x", bounds.centerX())
                  put("y", bounds.centerY())
                },
            )
          }

      // The description falls back in order from text to content description to resource name to
      // the centre of the bounds.
      val description =
          elementText
              ?: elementDescription
              ?: elementResourceId
              ?: "element at (${bounds.centerX()}, ${bounds.centerY()})"

      return if (clickResult.success) {
        CommandResult(true, "Clicked UI element: $description", data)
      } else {
        CommandResult(false, "Click failed on UI element: $description - ${clickResult.error}", data)
      }
    } catch (e: Exception) {
      Log.w(TAG, "Accessibility search failed: ${e.message}")
      return null
    }
  }

  /** Marks the node as sealed through reflection; failures are only logged. */
  private fun sealAccessibilityNode(node: AccessibilityNodeInfo) {
    // setSealed is a hidden method looked up by name and parameter type. Where the reflective call
    // is refused, the node stays unsealed and the traversal continues.
    try {
      val setSealedMethod =
          AccessibilityNodeInfo::class.java.getDeclaredMethod(
              "setSealed",
              Boolean::class.javaPrimitiveType,
          )
      setSealedMethod.isAccessible = true
      setSealedMethod.invoke(node, true)
    } catch (e: Exception) {
      Log.d(TAG, "Could not seal AccessibilityNodeInfo: ${e.message}")
    }
  }

  /**
   * Only IllegalStateException is absorbed here, as in the safe getters below. Any other exception
   * still reaches the caller's catch.
   */
  private fun safeGetText(node: AccessibilityNodeInfo): String? =
      try {
        node.text?.toString()
      } catch (_: IllegalStateException) {
        null
      }

  private fun safeGetContentDescription(node: AccessibilityNodeInfo): String? =
      try {
        node.contentDescription?.toString()
      } catch (_: IllegalStateException) {
        null
      }

  private fun safeGetViewIdResourceName(node: AccessibilityNodeInfo): String? =
      try {
        node.viewIdResourceName
      } catch (_: IllegalStateException) {
        null
      }

  private fun safeGetClassName(node: AccessibilityNodeInfo): String? =
      try {
        node.className?.toString()
      } catch (_: IllegalStateException) {
        null
      }

  /**
   * On failure the bounds are empty, which makes the element walks fall back to parent bounds or
   * drop the node.
   */
  private fun safeGetBoundsInScreen(node: AccessibilityNodeInfo, outBounds: Rect) {
    try {
      node.getBoundsInScreen(outBounds)
    } catch (_: IllegalStateException) {
      outBounds.set(0, 0, 0, 0)
    }
  }

  /**
   * Reads a "rootView" field of the display's runtime class by reflection. If that is null, it
   * reads a "window" field and calls getDecorView on it. getDeclaredField only sees fields
   * declared on that exact class, not inherited ones, so a display class without its own field
   * ends in the NoSuchFieldException branch and null.
   */
  private fun getDisplayRootView(panel: PanelSceneObject): View? {
    val display = panel.display() ?: return null
    return try {
      val rootViewField = display.javaClass.getDeclaredField("rootView")
      rootViewField.isAccessible = true
      rootViewField.get(display) as? View
        ?: run {
          val windowField = display.javaClass.getDeclaredField("window")
          windowField.isAccessible = true
          val window = windowField.get(display)
          if (window != null) {
            val getDecorViewMethod = window.javaClass.getMethod("getDecorView")
            getDecorViewMethod.invoke(window) as? View
          } else {
            null
          }
        }
    } catch (e: NoSuchFieldException) {
      Log.d("AIDebugToolsFeature", "Display doesn't have rootView field: ${display.javaClass.name}")
      null
    } catch (e: Exception) {
      Log.w("AIDebugToolsFeature", "Could not access display rootView: ${e.message}")
      null
    }
  }

  private fun findClickableElementsByText(
    panel: PanelSceneObject,
    text: String?,
    contentDescription: String?
  ): List<Rect> {
    val results = mutableListOf<Rect>()
    
    val rootView = panel.rootView ?: run {
      getDisplayRootView(panel)
    } ?: return results

    try {
      val accessibilityNode = rootView.createAccessibilityNodeInfo()
      if (accessibilityNode != null) {
        findElementsInAccessibilityTree(accessibilityNode, text, contentDescription, results)
        accessibilityNode.recycle()
      }
    } catch (e: Exception) {
      Log.w("AIDebugToolsFeature", "Error traversing accessibility tree: ${e.message}")
    }

    return results
  }

  private fun findElementsInAccessibilityTree(
    node: AccessibilityNodeInfo,
    text: String?,
    contentDescription: String?,
    results: MutableList<Rect>
  ) {
    var matches = false

    if (!text.isNullOrEmpty()) {
      val nodeText = node.text?.toString()
      if (nodeText != null && nodeText.contains(text, ignoreCase = true)) {
        matches = true
      }
    }

    if (!contentDescription.isNullOrEmpty()) {
      val nodeDesc = node.contentDescription?.toString()
      if (nodeDesc != null && nodeDesc.contains(contentDescription, ignoreCase = true)) {
        matches = true
      }
    }

    if (matches && (node.isClickable || 
           node.actionList.any { it.id == AccessibilityNodeInfo.ACTION_CLICK })) {
      val bounds = Rect()
      node.getBoundsInScreen(bounds)
      
      if (bounds.width() > 0 && bounds.height() > 0) {
        results.add(bounds)
      }
    }

    for (i in 0 until node.childCount) {
      try {
        val child = node.getChild(i)
        if (child != null) {
          findElementsInAccessibilityTree(child, text, contentDescription, results)
          child.recycle()
        }
      } catch (e: Exception) {
        // Continue with next child
      }
    }
  }

  /**
   * Criteria combine with OR: a node matches if any given criterion matches. text,
   * content_description and resource_id match as case-insensitive substrings. test_tag must equal
   * the content description or the state description, ignoring case. A matching node is kept only
   * if it is clickable or offers ACTION_CLICK, and children are always searched, so results come
   * out in pre-order.
   */
  private fun findMatchingNodes(
    node: AccessibilityNodeInfo,
    text: String?,
    contentDescription: String?,
    resourceId: String?,
    testTag: String?,
    results: MutableList<AccessibilityNodeInfo>
  ) {
    var matches = false

    if (!text.isNullOrEmpty()) {
      val nodeText = node.text?.toString()
      if (nodeText != null && nodeText.contains(text, ignoreCase = true)) {
        matches = true
      }
    }

    if (!contentDescription.isNullOrEmpty()) {
      val nodeDesc = node.contentDescription?.toString()
      if (nodeDesc != null && nodeDesc.contains(contentDescription, ignoreCase = true)) {
        matches = true
      }
    }

    if (!resourceId.isNullOrEmpty()) {
      val nodeResId = node.viewIdResourceName
      if (nodeResId != null && nodeResId.contains(resourceId, ignoreCase = true)) {
        matches = true
      }
    }

    // Calling equals on a null string is false for a non-null tag, so a node without either
    // description never matches by tag.
    if (!testTag.isNullOrEmpty()) {
      // Check common test tag locations
      val nodeDesc = node.contentDescription?.toString()
      val stateDesc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        node.stateDescription?.toString()
      } else {
        null
      }
      if (nodeDesc.equals(testTag, ignoreCase = true) || 
        stateDesc.equals(testTag, ignoreCase = true)) {
        matches = true
      }
    }

    if (matches && (node.isClickable || 
           node.actionList.any { it.id == AccessibilityNodeInfo.ACTION_CLICK })) {
      // AccessibilityNodeInfo.obtain makes a copy, so the stored match survives the recycling of
      // the child being walked. The caller must recycle each copy.
      results.add(AccessibilityNodeInfo.obtain(node))
    }

    for (i in 0 until node.childCount) {
      node.getChild(i)?.let { child ->
        findMatchingNodes(child, text, contentDescription, resourceId, testTag, results)
        child.recycle()
      }
    }
  }

  /**
   * Lists every criterion that is non-null, even empty ones: text "OK" with test_tag "submit"
   * gives "text='OK', test_tag='submit'".
   */
  private fun buildSearchCriteriaString(
    text: String?,
    contentDescription: String?,
    resourceId: String?,
    testTag: String?
  ): String {
    val criteria = mutableListOf<String>()
    if (text != null) criteria.add("text='$text'")
    if (contentDescription != null) criteria.add("content_description='$contentDescription'")
    if (resourceId != null) criteria.add("resource_id='$resourceId'")
    if (testTag != null) criteria.add("test_tag='$testTag'")
    return criteria.joinToString(", ")
  }

  /**
   * Zero-size screen bounds fail before any action is tried. With useAccessibilityAction,
   * ACTION_CLICK is tried first; a false return or an exception falls back to touch injection at
   * the bounds centre. For example, bounds (40, 100)–(240, 160) give a touch at (140, 130).
   */
  private fun performClickOnNode(
    node: AccessibilityNodeInfo,
    panel: PanelSceneObject,
    display: PanelDisplay,
    useAccessibilityAction: Boolean
  ): ClickResult {
    // Get the element bounds
    val bounds = Rect()
    node.getBoundsInScreen(bounds)
    
    if (bounds.width() <= 0 || bounds.height() <= 0) {
      return ClickResult(
        success = false,
        usedAccessibility = false,
        error = "Element has zero size bounds"
      )
    }

    // Try accessibility action first if requested
    if (useAccessibilityAction) {
      try {
        val success = node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        if (success) {
          return ClickResult(success = true, usedAccessibility = true)
        } else {
          Log.d("AIDebugToolsFeature", "Accessibility ACTION_CLICK returned false, falling back to touch injection")
        }
      } catch (e: Exception) {
        Log.d("AIDebugToolsFeature", "Accessibility ACTION_CLICK failed with exception: ${e.message}, falling back to touch injection")
      }
    }

    // Calculate center point for touch injection
    val displayX = bounds.centerX().toFloat()
    val displayY = bounds.centerY().toFloat()

    return try {
      injectClickAtCoordinates(display, displayX, displayY)
      ClickResult(success = true, usedAccessibility = false)
    } catch (e: Exception) {
      ClickResult(
        success = false,
        usedAccessibility = false,
        error = e.message
      )
    }
  }

  /**
   * Sends DOWN then UP at the same point with one shared downTime, 100 ms apart, marked as
   * touchscreen input and dispatched with isTrueSource=false. The calling thread sleeps for the
   * gap, and exceptions are left for the caller to handle.
   */
  private fun injectClickAtCoordinates(display: PanelDisplay, x: Float, y: Float) {
    val downTime = SystemClock.uptimeMillis()
    
    // Simulate DOWN event
    val downEvent = MotionEvent.obtain(
      downTime,
      downTime,
      MotionEvent.ACTION_DOWN,
      x,
      y,
      1.0f, // pressure
      1.0f, // size
      0, // metaState
      1.0f, // xPrecision
      1.0f, // yPrecision
      0, // deviceId
      0  // edgeFlags
    )
    downEvent.source = InputDevice.SOURCE_TOUCHSCREEN
    display.dispatchEvent(downEvent, false)
    downEvent.recycle()

    // Small delay between DOWN and UP
    Thread.sleep(100)

    // Simulate UP event
    val upTime = SystemClock.uptimeMillis()
    val upEvent = MotionEvent.obtain(
      downTime,
      upTime,
      MotionEvent.ACTION_UP,
      x,
      y,
      1.0f,
      1.0f,
      0,
      1.0f,
      1.0f,
      0,
      0
    )
    upEvent.source = InputDevice.SOURCE_TOUCHSCREEN
    display.dispatchEvent(upEvent, false)
    upEvent.recycle()
  }

  /**
   * The outcome of performClickOnNode. usedAccessibility selects the click_method label, and error
   * stays null on success.
   */
  data class ClickResult(
    val success: Boolean,
    val usedAccessibility: Boolean,
    val error: String? = null
  )

  /**
   * The common return type of every handler. success drives the broadcast result code and the log
   * prefix. data may be null, in which case toJson leaves out the "data" key.
   */
  data class CommandResult(
    val success: Boolean,
    val message: String,
    val data: JSONObject? = null
  ) {
    fun toJson(): String {
      val json = JSONObject()
      json.put("success", success)
      json.put("message", message)
      if (data != null) {
        json.put("data", data)
      }
      return json.toString()
    }
  }
}
