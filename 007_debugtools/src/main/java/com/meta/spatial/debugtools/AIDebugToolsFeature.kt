package com.meta.spatial.debugtools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Named
import com.meta.spatial.toolkit.Transform
import org.json.JSONObject

class AIDebugToolsFeature(val activity: AppSystemActivity) : SpatialFeature {
  companion object {
    private const val TAG = "AIDebugToolsFeature"
  }

  // Receiver for debug commands sent as broadcasts
  private val commandReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
          if (intent == null) return
          val command = intent.getStringExtra("command") ?: return
          val result = handleCommand(command, intent)
          // Broadcast the result back
          setResultCode(if (result.success) 1 else 0)
          setResultData(result.toJson())
        }
      }

  override fun onSceneReady() {
    // Register broadcast receiver to listen for debug commands
    val filter = IntentFilter("com.meta.spatial.debugtools.AI_DEBUG_COMMAND")
    activity.registerReceiver(commandReceiver, filter, Context.RECEIVER_EXPORTED)

    // Install crash monitor
    CrashMonitor.install(activity.packageName)
  }

  override fun onSpatialShutdown() {
    activity.unregisterReceiver(commandReceiver)

    // Uninstall crash monitor
    CrashMonitor.uninstall()
  }

  override fun systemsToRegister(): List<SystemBase> {
    return listOf(AIDebugToolsSystem(activity))
  }

  private fun handleCommand(command: String, intent: Intent): CommandResult {
    return try {
      val result =
          when (command) {
            // Basic Runtime Info
            "get_viewer_pose" -> getViewerPose()
            "set_viewer_pose" -> setViewerPose(intent)
            "get_entities" -> getEntities(intent)
            "take_screenshot" -> takeScreenshot(intent)

            // CLI Command Equivalents
            "get_entity_details" -> getEntityDetails(intent)
            "query_entities" -> queryEntities(intent)
            "find_entity_by_name" -> findEntityByNameCommand(intent)
            "teleport_to_entity" -> teleportToEntity(intent)
            "set_entity_transform" -> setEntityTransform(intent)
            "disable_virtual_camera" -> disableVirtualCamera()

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

            else -> CommandResult(false, "Unknown command: $command")
          }

      // Check for any crashes and include in response
      val crash = CrashMonitor.getFirstCrash()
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
      CommandResult(false, "Error: ${e.message}")
    }
  }

  // Basic Runtime Info
  private fun getViewerPose(): CommandResult {
    val pose = activity.scene.getViewerPose()
    val data =
        JSONObject().apply {
          put("position", pose.t.toJson())
          put("rotation", pose.q.toJson())
        }
    return CommandResult(true, "Viewer pose retrieved", data)
  }

  private fun setViewerPose(intent: Intent): CommandResult {
    val x = intent.getFloatExtra("x", 0f)
    val y = intent.getFloatExtra("y", 0f)
    val z = intent.getFloatExtra("z", 0f)

    // Support for looking at entity or position
    val lookAtEntityId = intent.getLongExtra("look_at_entity_id", -1L)
    val lookAtEntityName = intent.getStringExtra("look_at_entity_name")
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
      val targetEntity = Entity(dataModel, lookAtEntityId)
      val transformType = EntityContext.getComponentManager()!!.typeID(Transform::class)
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
    activity.scene.setVirtualCameraPose(pose)
    activity.scene.enableVirtualCamera(true)

    return CommandResult(true, resultMessage)
  }

  /** Helper function to find an entity by its Named component's name. */
  private fun findEntityByName(name: String): Entity? {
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
    val componentIdFilter = intent.getIntExtra("component_id", -1)
    val includeComponentNames = intent.getBooleanExtra("discover_components", false)

    val entities =
        if (componentIdFilter >= 0) {
          Query.where { has(componentIdFilter) }.eval().toList()
        } else {
          Query.where { has(Transform.id) }.eval().toList()
        }

    val data = JSONObject()
    data.put("count", entities.size)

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
}
