package com.meta.spatial.debugtools

import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.TextView
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI Debug Tools Feature for Horizon OS Application Development.
 *
 * Provides debug commands for AI agents to observe, measure, and interact
 * with the application through text/JSON output.
 */
class AIDebugToolsFeature(private val activity: AppSystemActivity) : SpatialFeature {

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
    // Nodes at exactly maxDepth are still recorded; only their children are cut off. A negative
    // maxDepth records nothing.
    if (depth > maxDepth) return

    val isClickable =
        node.isClickable || node.isLongClickable || node.isFocusable || node.isCheckable
    // A skipped node still counts toward depth, so "depth" is the distance from the starting node,
    // not the number of recorded ancestors.
    if (clickableOnly && !isClickable) {
      // Still recurse into children to find clickable descendants
      for (i in 0 until node.childCount) {
        val child = node.getChild(i)
        if (child != null) {
          traverseAccessibilityNode(
              child, depth + 1, maxDepth, clickableOnly, panelWidth, panelHeight, elements)
          // Recycle only after the recursive call returns, because the grandchildren are fetched
          // from this child during it. The node passed in belongs to the caller and is never
          // recycled here.
          child.recycle() // Recycle child after recursion completes
        }
      }
      return
    }

    val bounds = Rect()
    node.getBoundsInScreen(bounds)

    // 如果 boundsInScreen 无效，尝试使用 boundsInParent
    if (bounds.width() <= 0 || bounds.height() <= 0) {
      // Parent-relative bounds replace the screen bounds here, so for these nodes the center and
      // u/v are relative to the parent, not the panel.
      val boundsInParent = Rect()
      node.getBoundsInParent(boundsInParent)
      bounds.set(boundsInParent)
    }

    // 计算中心点坐标（像素）和 0-1 坐标
    val centerX = (bounds.left + bounds.right) / 2f
    val centerY = (bounds.top + bounds.bottom) / 2f
    // u/v divide the center by the panel size. For example, bounds 100..300 by 50..150 on a
    // 1000x500 panel give a center of (200, 100) and u = v = 0.2. A size of zero gives 0 instead
    // of Infinity. Elements outside the panel get values outside 0..1.
    val u = if (panelWidth > 0) centerX / panelWidth else 0f
    val v = if (panelHeight > 0) centerY / panelHeight else 0f

    // 只添加 bounds 有效的节点
    if (bounds.width() > 0 && bounds.height() > 0) {
      // Zero-size nodes are left out, but their children are still visited below.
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
        // stateDescription exists only from API 30 (R), so older devices omit the key.
        node.stateDescription?.let { element.put("state_description", it.toString()) }
      }

      // 添加可用操作列表
      val actions = mutableListOf<String>()
      for (action in node.actionList) {
        val actionLabel = action.label
        if (actionLabel != null) {
          actions.add(actionLabel.toString())
        } else {
          // Actions without a label are listed by numeric id, e.g. "action_16".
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
   * Depth-first, pre-order walk of the view tree that appends one JSON object per visited view to
   * elements.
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

    // Unlike the accessibility walk, checkable alone does not count as interactive here.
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
    // Views with no visible area are still recorded here, with an empty rect, unlike the
    // accessibility walk.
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
    // This reflects only the view's own visibility flag, not whether an ancestor is hidden.
    element.put("visible", view.visibility == View.VISIBLE)

    // 添加内容描述
    view.contentDescription?.let { element.put("content_description", it.toString()) }

    // 添加资源 ID
    if (view.id != View.NO_ID) {
      try {
        // Ids with no resource entry make this throw. The raw int is then stored as "id_int"
        // instead of "id".
        val resourceName = view.resources.getResourceEntryName(view.id)
        element.put("id", resourceName)
      } catch (e: Exception) {
        element.put("id_int", view.id)
      }
    }

    // 如果是 TextView，获取文本内容
    if (view is TextView) {
      view.text?.let { element.put("text", it.toString()) }
      view.hint?.let { element.put("hint", it.toString()) }
    }

    // 如果是 Button，添加按钮特定信息
    if (view is Button) {
      // Button is a TextView, so a button gets its text as well as this flag.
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
  private fun Vector3.toJson(): JSONObject {
    // Inside apply, "this" is the JSONObject, so the receiver Vector3 must be qualified.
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
    val entityName = intent.getStringExtra("entity_name")
    val resourceId = intent.getStringExtra("resource_id")
    val text = intent.getStringExtra("text")

    // 2. 获取 DataModel
    val dataModel = EntityContext.getDataModel() ?: return CommandResult(false, "DataModel not available")

    // 3. 获取实体
    val entity =
        when {
          // entity_id takes precedence over entity_name. The default of -1 means it was not
          // supplied.
          entityId >= 0 -> Entity(dataModel, entityId)
          !entityName.isNullOrEmpty() -> findEntityByName(entityName)
          else -> null
        }

    if (entity == null) return CommandResult(false, "Entity not found. Provide entity_id or entity_name")

    // 4. 检查是否有 Panel 组件
    val componentManager = EntityContext.getComponentManager()!!
    val panelTypeId = componentManager.typeID(Panel::class)
    val panelPool = entity.dataModel.getOrCreatePool(Panel::class)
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

    val rootView = sceneObject.rootView ?: return CommandResult(false, "Panel has no rootView (may be Direct-To-Surface)")

    // 7. 查找目标 View
    var targetView: View? = null
    var viewDescription = ""

    // When both resource_id and text are given, only resource_id is used.
    when {
      // 通过 resource ID 查找
      !resourceId.isNullOrEmpty() -> {
        // Expects a bare entry name such as "submit_button". getIdentifier returns 0 when no such
        // id exists in this package.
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
    // The click runs later on the view's UI thread, so this method may return before it happens.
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

    // The data is read on the calling thread. Success means the click was posted, not that a
    // listener handled it; that outcome is only logged.
    val data =
        JSONObject().apply {
          put("entity_id", entity.id)
          put("view_class", targetView.javaClass.simpleName)
          put("view_description", viewDescription)
          put("is_clickable", targetView.isClickable)
          put("is_enabled", targetView.isEnabled)

          // 添加 View 的位置信息
          val bounds = Rect()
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

}
