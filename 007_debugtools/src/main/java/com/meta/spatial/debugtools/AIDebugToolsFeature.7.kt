package com.meta.spatial.debugtools

import android.content.Intent
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonClickEventArgs
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.PanelDisplay
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import org.json.JSONObject

class AIDebugToolsFeature(private val activity: AppSystemActivity) : SpatialFeature {
  companion object {
    private const val TAG = "AIDebugToolsFeature"
  }

  /**
   * Depth-first, pre-order search that returns the first TextView whose text contains the query,
   * ignoring case. An empty query matches the first TextView reached, because every string
   * contains "".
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

  private fun triggerEntityButtonClick(intent: Intent): CommandResult {
    // -1 marks a missing id. Any id of zero or more takes priority over entity_name, and it is not
    // checked against existing entities.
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

    if (entity == null) {
      return CommandResult(false, "Entity not found. Provide entity_id or entity_name")
    }

    val cm = EntityContext.getComponentManager() as ComponentManager
    val transformTypeId = cm.typeID(Transform::class)
    val transformPool = entity.dataModel.getOrCreatePool(Transform::class)
    val transformView = transformPool.borrow(entity.id)
    val transformComponent = entity.tryReadIntoComponent(transformView, transformTypeId) as? Transform

    // An entity without a readable Transform is treated as being at the origin, so the click is
    // still sent.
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

    // The name is shown whenever one was passed, even if the entity was resolved by id.
    val entityDesc = if (!entityName.isNullOrEmpty()) "entity '$entityName'" else "entity $entityId"
    val data =
        JSONObject().apply {
          // hit_point is always present. entity_position appears only when a Transform was
          // actually read.
          put("entity_id", entity.id)
          put("hit_point", entityPosition.toJson())
          if (transformComponent != null) {
            put("entity_position", transformComponent.transform.t.toJson())
          }
        }
    Log.i(TAG, "Triggered ButtonClickEventArgs on $entityDesc at $hitPoint")
    return CommandResult(true, "ButtonClickEventArgs triggered on $entityDesc", data)
  }

  private fun Quaternion.toJson(): JSONObject {
    return JSONObject().apply {
      put("x", x)
      put("y", y)
      put("z", z)
      put("w", w)
    }
  }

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
    // NaN marks a missing coordinate. Both x and y must be present for a coordinate click.
    val directX = intent.getFloatExtra("x", Float.NaN)
    val directY = intent.getFloatExtra("y", Float.NaN)

    Log.d(
        TAG,
        "clickUIElement: entity_id=$entityId, entity_name=$entityName, text=$text, content_description=$contentDescription",
    )

    val hasCoords = !directX.isNaN() && !directY.isNaN()
    val hasSearchCriteria = !text.isNullOrEmpty() || !contentDescription.isNullOrEmpty() ||
        !resourceId.isNullOrEmpty() || !testTag.isNullOrEmpty()

    // This check runs before the entity lookup, so a call with no criteria reports that error even
    // when the entity is also missing.
    if (!hasSearchCriteria && !hasCoords) {
      return CommandResult(
          false,
          "At least one search parameter required: text, content_description, resource_id, test_tag, or x/y coordinates",
      )
    }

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

    // The `!is` check also rejects null, which covers both a missing future and a scene object
    // that is not built yet.
    if (sceneObject !is PanelSceneObject) {
      return CommandResult(false, "Panel SceneObject not ready")
    }

    val display = sceneObject.display() ?: return CommandResult(false, "Panel has no display attached")

    val panelWidth = display.widthInPx
    val panelHeight = display.heightInPx

    // Priority 1: Direct coordinate click
    if (hasCoords) {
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
    // If the panel has no root view of its own, the display's root view is searched instead.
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
      // A null result means nothing matched or the search threw, so execution falls through to the
      // guidance result. A non-null result, including an out-of-range index or a failed click, is
      // returned as is.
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
          // The panel type is inferred only from whether the panel exposes its own root view.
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
      // The node created here is not sealed. It is sealed below before the tree is walked, and
      // failure to seal is tolerated.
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

      // Both the no-match case and any exception return null so the caller can fall back. Only
      // nodes that were obtained are recycled.
      if (matchingNodes.isEmpty()) {
        rootNode.recycle()
        Log.d(TAG, "searchAndClickViaAccessibility: no matches found")
        return null
      }

      // Matches are indexed from zero in traversal order. For example, with 3 matches, index 3 or
      // higher is rejected.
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

      // Every field the result needs is read before the nodes are recycled below. Nodes must not
      // be read after recycle().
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
            // matchingNodes.size is still valid here because recycling the nodes does not shrink
            // the list.
            put("matches_found", matchingNodes.size)
            put("clicked_index", matchIndex)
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

      // The label prefers text, then content description, then resource id, and finally the bounds
      // centre.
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
   * Each safeGet* helper returns null instead of propagating an IllegalStateException from the
   * node.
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

  private fun safeGetBoundsInScreen(node: AccessibilityNodeInfo, outBounds: Rect) {
    try {
      node.getBoundsInScreen(outBounds)
    } catch (_: IllegalStateException) {
      // If the bounds cannot be read they are zeroed, so the reported centre becomes (0, 0).
      outBounds.set(0, 0, 0, 0)
    }
  }

}
