package com.meta.spatial.debugtools

import android.content.Intent
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonClickEventArgs
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Named
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import kotlin.ranges.coerceIn
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI Debug Tools Feature for Meta Spatial SDK
 *
 * This feature allows external AI/automation tools to inject input into panel
 * entities, such as ray clicks and hover events, and to inspect their UI elements.
 */
class AIDebugToolsFeature(private val activity: AppSystemActivity) : SpatialFeature {

    /**
     * Inject a ray click (click along a ray in the scene)
     */
    private fun injectRayClick(intent: Intent): CommandResult {
        // Missing extras come back as NaN, so absent required coordinates can be told apart from a
        // real 0; only max_distance (10) and duration_ms (100) have usable defaults.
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
        // Direction is normalized so that maxDistance is measured in scene units along the ray.
        // For example, origin (0,1,0), dir (0,0,-2) and maxDistance 10 give direction (0,0,-1) and
        // endpoint (0,1,-10).
        val direction = Vector3(dirX, dirY, dirZ).normalize()
        val endpoint = Vector3(
            origin.x + direction.x * maxDistance,
            origin.y + direction.y * maxDistance,
            origin.z + direction.z * maxDistance
        )

        // Use scene's lineSegmentIntersect to find hit
        val hitInfo = activity.scene.lineSegmentIntersect(origin, endpoint)

        // A null hit means nothing lies on the segment within maxDistance; the ray is echoed back
        // so the caller can adjust it.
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
        // A hit on a scene object with no entity leaves neither the panel path nor the buttonclick
        // path a target.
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
        // With no Panel component the whole touch path is skipped and only the buttonclick event
        // is sent.
        val panel = entity.tryGetComponent<Panel>()

        if (panel != null) {
            // Get the SceneObjectSystem and the actual PanelSceneObject
            val sceneObjectSystem = try {
                // A lookup failure is returned as a failed result rather than thrown to the
                // caller.
                activity.systemManager.findSystem<SceneObjectSystem>()
            } catch (e: Exception) {
                return CommandResult(false, "SceneObjectSystem not found: ${e.message}")
            }

            val sceneObjectFuture = sceneObjectSystem.getSceneObject(entity)
            // getNow(null) does not block; if the scene object is not created yet this is null,
            // and the click falls through to the buttonclick event below instead of failing.
            val sceneObject = sceneObjectFuture?.getNow(null)

            if (sceneObject is PanelSceneObject) {
                val display = sceneObject.display()
                if (display != null) {
                    // Calculate local coordinates from the hit's texture coordinates
                    val hitPoint = hitInfo.point
                    val textureCoord = hitInfo.textureCoordinate

                    // Convert texture coordinates (0-1) to pixel coordinates
                    val localX = textureCoord.x * display.widthInPx
                    // Texture coordinates are scaled as-is with no flip. For example, uv (0.25,
                    // 0.5) on a 1000x800 display gives pixel (250, 400).
                    val localY = textureCoord.y * display.heightInPx

                    // Dispatch touch events - need two events: DOWN and UP
                    val downTime = android.os.SystemClock.uptimeMillis()
                    // DOWN uses the same timestamp for downTime and eventTime; the UP event below
                    // reuses this downTime so both events form one gesture.
                    val eventTime = downTime
                    // The same deviceId goes on both the DOWN and UP events.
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
                    // The source is set before dispatch so the event is marked as a pointer event.
                    downEvent.source = android.view.InputDevice.SOURCE_CLASS_POINTER
                    // Clicks are dispatched with isSimulated = false, while the hover path uses
                    // true.
                    display.dispatchEvent(downEvent, isSimulated = false)
                    // After recycle the event goes back to the pool and must not be touched again.
                    downEvent.recycle()

                    // Wait a bit for the duration
                    Thread.sleep(durationMs)

                    // Touch UP event
                    val upEventTime = android.os.SystemClock.uptimeMillis()
                    // The sleep above blocks the calling thread for durationMs, so UP is stamped
                    // at least that much later than DOWN. A negative duration_ms makes
                    // Thread.sleep throw before UP is ever sent.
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
                    display.dispatchEvent(upEvent, isSimulated = false)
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

        // This point is reached when there is no Panel, the scene object is not ready or not a
        // PanelSceneObject, or the display is null.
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
        // -1 marks an absent entity_id. Any non-negative id takes precedence over entity_name, and
        // the Entity is built without checking that it exists.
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

        if (sceneObject is PanelSceneObject) {
            val display = sceneObject.display()
                ?: return CommandResult(false, "Panel has no display attached")

            // Resolve UV coordinates (0-1)
            val uvCoords: Pair<Float, Float>

            // Precedence is UV, then pixels, then the center. Each pair is used only when both
            // halves are present. Values are clamped, so u 1.4 becomes 1.0, and px 900 on a 600 px
            // display becomes uv 1.0, which is pixel 600.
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
            // For a hover, downTime equals eventTime and pressure is 0, since nothing is pressed.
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

            // Dispatch hover event - this is simulated (isSimulated=true)
            display.dispatchEvent(motionEvent, isSimulated = true)
            // Recycled right after dispatch, so the event must not be used below.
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

        // Reached when the scene object is not created yet or is not a PanelSceneObject.
        return CommandResult(false, "Panel SceneObject not ready")
    }

    /**
     * Get UI elements from a panel entity, via the accessibility tree or the View hierarchy
     */
    private fun getPanelUIElements(intent: Intent): CommandResult {
        val entityId = intent.getLongExtra("entity_id", -1L)
        val entityName = intent.getStringExtra("entity_name")
        // Depth defaults to 10 levels, and the accessibility tree is used unless use_accessibility
        // is false.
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
                // When there is no display, the size falls back to the root view's own width and
                // height, which can be 0 before layout.
                val panelWidth = display?.widthInPx ?: rootView.width
                val panelHeight = display?.heightInPx ?: rootView.height

                val elements = mutableListOf<JSONObject>()

                // Check if this is a Compose view
                val isComposeUI = isComposeView(rootView)
                val panelType = when {
                    // The classification checks sceneObject.rootView rather than rootView, because
                    // rootView may have come from the display fallback.
                    sceneObject.rootView != null && !isComposeUI -> "view_based"
                    sceneObject.rootView != null && isComposeUI -> "compose_view"
                    sceneObject.display() != null -> "activity_or_compose"
                    else -> "unknown"
                }

                // Use accessibility tree for Compose support, or fallback to View hierarchy
                if (useAccessibility || isComposeUI) {
                    // A Compose root always goes through the accessibility tree, whatever
                    // use_accessibility says.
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
                // The scene object is still pending or is not a panel, so no tree can be read.
                return CommandResult(false, "Panel SceneObject not ready")
            }
        }
    }
}
