package com.meta.spatial.debugtools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Named
import com.meta.spatial.toolkit.PanelCreationSystem
import com.meta.spatial.toolkit.Transform
import java.io.File
import kotlin.sequences.toList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Debug feature that takes commands by broadcast and reports each result to logcat and to a JSON
 * file in the app's external files directory.
 */
class AIDebugToolsFeature(private val activity: AppSystemActivity) : SpatialFeature {

  companion object {
    private const val TAG = "AIDebugTools"

    // Intent extras
    const val EXTRA_COMMAND = "command"
    const val EXTRA_COMPONENT_NAME = "component_name"
    const val EXTRA_ENTITY_ID = "entity_id"
    const val EXTRA_ENTITY_NAME = "entity_name"
    const val EXTRA_PATTERN = "pattern"
    const val EXTRA_VALUE_JSON = "value_json"

    // Position/rotation extras
    const val EXTRA_X = "x"
    const val EXTRA_Y = "y"
    const val EXTRA_Z = "z"
    const val EXTRA_ROTATION_Y = "rotation_y"

    // Teleport extras
    const val EXTRA_DISTANCE = "distance"
    const val EXTRA_HEIGHT = "height"

    // Actions
    const val ACTION_AI_COMMAND = "com.meta.spatial.AI_COMMAND"
  }

  /**
   * An intent without a "command" extra is dropped silently, with nothing logged and no result
   * file.
   */
  private val commandReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          if (intent == null) return
          val command = intent.getStringExtra(EXTRA_COMMAND) ?: return
          executeCommand(command, intent)
        }
      }

  /**
   * CrashMonitor starts before the receiver is registered, so crash commands can be served from
   * the first broadcast on.
   */
  override fun start() {
    CrashMonitor.start()
    registerCommandReceiver()
    Log.i(TAG, "AI Debug Tools started - use 'adb shell am broadcast -a $ACTION_AI_COMMAND --es command <cmd>' to interact")
  }

  private fun registerCommandReceiver() {
    val filter = IntentFilter(ACTION_AI_COMMAND)
    // From Android 13 a runtime receiver must state whether it is exported. RECEIVER_NOT_EXPORTED
    // keeps broadcasts from other apps out.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      activity.registerReceiver(commandReceiver, filter)
    }
  }

  /**
   * Every command ends in exactly one logResult call, whether it succeeds, fails or throws. An
   * exception inside a handler becomes a failure result carrying its message, so it never escapes
   * onReceive.
   */
  private fun executeCommand(command: String, intent: Intent) {
    val result = try {
      when (command) {
        // Entity queries
        "list_entities" -> listAllEntities()
        "get_entity" -> getEntityDetails(intent)
        "get_all_components" -> getAllComponents()
        "get_singletons" -> getSingletons()

        // System queries
        "list_systems" -> listAllSystems()
        "get_feature" -> getFeatureInfo(intent)

        // Camera commands
        "enable_virtual_camera" -> enableVirtualCamera(intent)
        "disable_virtual_camera" -> disableVirtualCamera()
        "move_camera" -> moveVirtualCamera(intent)
        "get_viewer_pose" -> getViewerPose()

        // Entity manipulation
        "set_entity_transform" -> setEntityTransform(intent)
        "find_by_name" -> findEntityByNameCommand(intent)
        "teleport_to_entity" -> teleportToEntity(intent)

        // Crash/debug
        "get_crash_history" -> getCrashHistory()
        "get_last_crash" -> getLastCrash()
        "get_stack_trace" -> getStackTrace()
        "get_all_threads" -> getAllThreads()
        "check_anrs" -> checkANRs()

        // Panel debugging
        "get_panels" -> getPanels()

        // Exploration
        "explore_data_model" -> exploreDataModel(intent)
        "dump_hierarchy" -> dumpEntityHierarchy(intent)
        "list_entity_components" -> listEntityComponents(intent)

        else -> CommandResult(false, "Unknown command: $command. Use 'list_commands' to see available commands.")
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error executing command $command", e)
      CommandResult(false, "Error: ${e.message}")
    }

    logResult(command, result)
  }

  /**
   * A null data means the result is only a message, and nothing is chunk-logged or written under
   * "data".
   */
  data class CommandResult(
      val success: Boolean,
      val message: String,
      val data: JSONObject? = null
  )

  /**
   * The tag is per command, e.g. "AIDebugTools_list_entities", so one command's output can be
   * filtered in logcat.
   */
  private fun logResult(command: String, result: CommandResult) {
    val tag = "${TAG}_${command}"
    val prefix = if (result.success) "SUCCESS" else "ERROR"

    Log.i(tag, "=== $prefix: $command ===")
    Log.i(tag, result.message)

    result.data?.let { data ->
      chunkedLog(tag, data.toString(2))
    }

    // Also write to file for persistent access
    writeToResultFile(tag, prefix, command, result)
  }

  /**
   * Long logcat lines get cut, so data is split into 4000-character chunks numbered from 1.
   * Example: a 9000-character message logs chunks 1, 2 and 3, covering 0-4000, 4000-8000 and
   * 8000-9000. An empty message logs nothing.
   */
  private fun chunkedLog(tag: String, message: String) {
    val chunkSize = 4000
    var offset = 0
    while (offset < message.length) {
      val end = minOf(offset + chunkSize, message.length)
      val chunk = message.substring(offset, end)
      Log.i("${tag}_DATA", "Chunk ${offset / chunkSize + 1}: $chunk")
      offset = end
    }
  }

  /**
   * One file per invocation, named <command>_<millis>.json. Two runs of the same command in the
   * same millisecond share a name, and the later one replaces the earlier. A write failure is only
   * logged and never changes the command's result.
   */
  private fun writeToResultFile(tag: String, status: String, command: String, result: CommandResult) {
    try {
      val dir = File(activity.getExternalFilesDir(null), "debug_results")
      dir.mkdirs()
      val timestamp = System.currentTimeMillis()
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
      Log.e(tag, "Failed to write result file", e)
    }
  }

  // ============================================
  // Entity Commands
  // ============================================

  private fun listAllEntities(): CommandResult {
    // Only entities with a Transform are listed. A Named entity without a Transform does not
    // appear.
    val entities = Query.where { has(Transform.id) }.eval().toList()
    val json = JSONArray()

    entities.forEach { entity ->
      val obj = JSONObject()
      obj.put("id", entity.id)
      obj.put("isLocal", entity.isLocal)
      obj.put("isActivePlusEnabled", entity.isActivePlusEnabled)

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
    // The -1 default marks a missing extra. The entity is built straight from the id, so name and
    // transform appear only when those components are found.
    val entityId = intent.getLongExtra(EXTRA_ENTITY_ID, -1)
    if (entityId < 0) {
      return CommandResult(false, "entity_id required")
    }

    val dataModel = EntityContext.getDataModel() ?: return CommandResult(false, "DataModel not available")
    val entity = Entity(dataModel, entityId)
    val json = JSONObject()
    json.put("entity_id", entityId)
    json.put("is_local", entity.isLocal)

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

  /**
   * This is a fixed list of names, not read from the data model.
   */
  private fun getAllComponents(): CommandResult {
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

    // This is also a fixed list, not queried at runtime.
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
    // Only the class name of each system is reported.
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
    activity.scene.enableVirtualCamera(true)
    return CommandResult(true, "Virtual camera enabled")
  }

  private fun disableVirtualCamera(): CommandResult {
    activity.scene.enableVirtualCamera(false)
    return CommandResult(true, "Virtual camera disabled")
  }

  /**
   * NaN is the default because it marks an extra that was not sent. Each axis falls back to the
   * current viewer pose on its own. Example: only y=1.5 keeps the viewer's x and z. With no extras
   * at all, the current viewer pose is applied unchanged.
   */
  private fun moveVirtualCamera(intent: Intent): CommandResult {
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

          // rotation_y replaces the whole rotation. Any pitch or roll in the current pose is
          // dropped rather than combined.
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

    activity.scene.setVirtualCameraPose(newPose)

    return CommandResult(
        true,
        "Virtual camera moved to (${newPose.t.x}, ${newPose.t.y}, ${newPose.t.z})")
  }

  private fun getViewerPose(): CommandResult {
    val pose = activity.scene.getViewerPose()
    val json = JSONObject()
    json.put("position", pose.t.toJson())
    json.put("rotation", pose.q.toJson())

    return CommandResult(true, "Viewer pose retrieved", json)
  }

  // ============================================
  // Entity Manipulation
  // ============================================

  private fun setEntityTransform(intent: Intent): CommandResult {
    // When both are given, entity_id takes precedence over entity_name. Any negative id, including
    // the -1 default, counts as absent.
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

    // Rotation changes only when rotation_y is sent. Position axes merge independently, as in
    // moveVirtualCamera.
    val newRotation =
        if (!rotY.isNaN()) {
          Quaternion(0f, rotY, 0f)
        } else {
          currentTransform.q
        }

    // Apply new transform
    entity.setComponent(Transform(Pose(newPosition, newRotation)))

    return CommandResult(
        true,
        "${entityName ?: "Entity $entityId"} moved to (${newPosition.x}, ${newPosition.y}, ${newPosition.z})")
  }

  private fun findEntityByNameCommand(intent: Intent): CommandResult {
    val pattern = intent.getStringExtra(EXTRA_PATTERN)
    if (pattern.isNullOrEmpty()) {
      return CommandResult(false, "pattern required")
    }
    // Matching is a case-insensitive substring test, and every match is returned. Example: "cube"
    // matches "RedCube" and "cube_2".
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

  private fun teleportToEntity(intent: Intent): CommandResult {
    // The same id-over-name rule applies as in setEntityTransform. Distance defaults to 2 and
    // height to 1.6.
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
    // When viewer and target nearly coincide (closer than 0.001), the direction is undefined, so
    // +Z is used instead of normalizing a near-zero vector.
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
    val cameraRot = Quaternion.lookRotationAroundY(lookDir)

    val newPose = Pose(cameraPos, cameraRot)
    activity.scene.setVirtualCameraPose(newPose)
    activity.scene.enableVirtualCamera(true)

    return CommandResult(true, "Teleported to ${entityName ?: "entity $entityId"} at distance $distance")
  }

  // ============================================
  // Crash/Debug Commands
  // ============================================

  private fun getCrashHistory(): CommandResult {
    val crashReport = CrashMonitor.exportCrashReport()
    return CommandResult(true, "Crash history retrieved", crashReport)
  }

  private fun getLastCrash(): CommandResult {
    val lastCrash = CrashMonitor.getLastCrash()
    return if (lastCrash != null) {
      CommandResult(true, "Last crash retrieved", lastCrash.toJson())
    } else {
      CommandResult(true, "No crashes recorded")
    }
  }

  private fun getStackTrace(): CommandResult {
    val stackTrace = CrashMonitor.captureCurrentStackTrace()
    val json = JSONObject()
    json.put("stack_trace", JSONArray(stackTrace))

    return CommandResult(true, "Stack trace captured", json)
  }

  private fun getAllThreads(): CommandResult {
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
    // Only ANRs for this app's package name are collected.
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
    // A lookup or cast failure is reported as a failed command instead of being thrown.
    val panelSystem =
        try {
          activity.systemManager.findSystem(PanelCreationSystem::class) as PanelCreationSystem
        } catch (e: Exception) {
          return CommandResult(false, "PanelCreationSystem not found: ${e.message}")
        }

    val panels = mutableListOf<JSONObject>()

    // Only the entity id of each panel is reported.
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
    // Only the count of Transform entities is returned. features_initialized is always an empty
    // array here.
    val entities = Query.where { has(Transform.id) }.eval().toList()

    val json = JSONObject()
    json.put("entity_count", entities.size)
    json.put("features_initialized", JSONArray())

    return CommandResult(true, "Data model explored", json)
  }

  private fun dumpEntityHierarchy(intent: Intent): CommandResult {
    // With entity_id, only that entity is dumped. Without it, every Transform entity is dumped.
    // Entries are flat, with no parent or child links.
    val rootEntityId = intent.getLongExtra(EXTRA_ENTITY_ID, -1)

    val entities =
        if (rootEntityId >= 0) {
          // This throws when no data model is available. executeCommand then turns it into an
          // error result.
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
   * Holds id, local flag, and name and position when those components exist.
   */
  private fun entityToHierarchyJson(entity: Entity): JSONObject {
    val json = JSONObject()
    json.put("id", entity.id)
    json.put("isLocal", entity.isLocal)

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
      // Listing errors go into the "error" field, but the command still reports success.
      json.put("error", e.message)
    }

    return CommandResult(true, "Entity components listed", json)
  }
}
