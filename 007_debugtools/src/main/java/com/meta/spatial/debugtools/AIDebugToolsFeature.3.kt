package com.meta.spatial.debugtools

import android.content.Intent
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Named
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import kotlin.ranges.coerceIn
import org.json.JSONObject

class AIDebugToolsFeature(
    private val activity: AppSystemActivity
) : SpatialFeature {

  // ============ Panel Inspection Commands ============

  /**
   * Get panel information by entity.
   */
  private fun getPanelInfo(intent: Intent): CommandResult {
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
      if (display != null) {
        put("width_px", display.widthInPx)
        put("height_px", display.heightInPx)
        put("has_display", true)
      } else {
        put("has_display", false)
      }

      // Get panel shape config
      val shapeConfig = sceneObject.panelShapeConfig()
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

    val display = sceneObject.display() ?: return CommandResult(false, "Panel has no display attached")
    
    // Resolve normalized UV coordinates, clamped to 0-1
    val uvX: Float
    val uvY: Float
    
    if (!u.isNaN() && !v.isNaN()) {
      uvX = u.coerceIn(0f, 1f)
      uvY = v.coerceIn(0f, 1f)
    } else if (!px.isNaN() && !py.isNaN()) {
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
}
