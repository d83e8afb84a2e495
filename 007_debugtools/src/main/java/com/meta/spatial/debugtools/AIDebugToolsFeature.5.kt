package com.meta.spatial.debugtools

import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import com.meta.spatial.core.SpatialFeature
import org.json.JSONArray
import org.json.JSONObject

class AIDebugToolsFeature : SpatialFeature {
  private val TAG = "AIDebugToolsFeature"

  private fun isComposeView(view: View): Boolean {
    val className = view.javaClass.name
    // Substring match on the runtime class name, so any class whose name contains "ComposeView"
    // matches.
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
    // The bound is inclusive: maxDepth 0 still processes the starting view.
    if (depth > maxDepth) return

    // For AndroidComposeView, use getAccessibilityNodeProvider().createAccessibilityNodeInfo(-1)
    // to navigate the virtual Compose a11y tree (virtual view ID -1 = root node).
    val className = view.javaClass.name
    if (className.contains("AndroidComposeView")) {
      val provider = view.accessibilityNodeProvider
      if (provider != null) {
        traverseComposeAccessibilityTree(
          view, provider, depth, maxDepth, clickableOnly, panelWidth, panelHeight, elements,
        )
        // This return skips both the node-info walk and the ViewGroup children below, so the
        // provider tree stands in for them. A null provider falls through to the regular walk.
        return
      }
    }

    // Get the accessibility node for this view
    val nodeInfo =
      try {
        // A failed node creation skips the node-info walk, but the ViewGroup children are still
        // traversed.
        view.createAccessibilityNodeInfo()
      } catch (_: Exception) {
        null
      }

    if (nodeInfo != null) {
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
      for (i in 0 until childCount) {
        // A child that throws is logged and skipped, and later siblings are still visited.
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
          // Recycled only after the recursive walk that still reads it.
          @Suppress("DEPRECATION") child.recycle()
        } catch (e: Exception) {
          Log.d(TAG, "Error traversing accessibility child: ${e.message}")
        }
      }
      @Suppress("DEPRECATION") nodeInfo.recycle()
    }

    // Also traverse regular views as fallback
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        val child = view.getChildAt(i)
        // This runs even after the node children above were walked, so an element reachable both
        // ways is added once per path.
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
   * Each child of node is recorded at the given depth, and its own children at depth + 1.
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
    // Focusable and checkable count as interactable, so clickableOnly also keeps nodes that are
    // focusable but not clickable.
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
    // Screen bounds are used when both sides are positive; otherwise bounds in parent are used.
    // Screen (0,0,0,0) with parent (10,20,110,70) gives center (60,45) in parent coordinates.
    val effectiveBounds = if (bounds.width() > 0 && bounds.height() > 0) bounds else boundsInParent

    // Elements without positive area are dropped before the clickable filter, even if they are
    // interactable.
    if (effectiveBounds.width() <= 0 || effectiveBounds.height() <= 0) return
    if (clickableOnly && !isInteractable) return

    // Float division keeps half pixels, so left 0 and right 5 give 2.5.
    val cx = (effectiveBounds.left + effectiveBounds.right) / 2f
    val cy = (effectiveBounds.top + effectiveBounds.bottom) / 2f
    // A panel size of zero or less gives 0 instead of an infinite or NaN float ratio. With cx 60
    // and panelWidth 1000, u is 0.06.
    val u = if (panelWidth > 0) cx / panelWidth else 0f
    val v = if (panelHeight > 0) cy / panelHeight else 0f

    val elem = JSONObject()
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
      node.hintText?.let { elem.put("hint", it.toString()) }
    } catch (_: Exception) {}
    safeGetViewIdResourceName(node)?.let { elem.put("id", it) }
    // stateDescription exists only from API 30 (R), so older devices skip the field.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        node.stateDescription?.let { elem.put("state_description", it.toString()) }
      } catch (_: Exception) {}
    }
    // Available actions
    val actions = mutableListOf<String>()
    try {
      for (action in node.actionList) {
        // An unlabeled action is named by its ID; for example, ACTION_CLICK becomes "action_16".
        actions.add(action.label?.toString() ?: "action_${action.id}")
      }
    } catch (_: Exception) {}
    // The key is left out when there are no actions. If actionList throws partway through, the
    // actions read so far are kept.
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
    if (rootNode == null) {
      Log.d(TAG, "Could not get root node from AccessibilityNodeProvider")
      return
    }
    sealAccessibilityNode(rootNode)
    // The root starts with virtual ID -1 at the host view's own depth.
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
    // Same fallback as the non-Compose path: screen bounds, else bounds in parent.
    val effectiveBounds = if (bounds.width() > 0 && bounds.height() > 0) bounds else boundsInParent

    // Add this node if it has valid bounds and passes filters
    if (effectiveBounds.width() > 0 && effectiveBounds.height() > 0) {
      if (!clickableOnly || isInteractable) {
        val centerX = (effectiveBounds.left + effectiveBounds.right) / 2f
        val centerY = (effectiveBounds.top + effectiveBounds.bottom) / 2f
        val u = if (panelWidth > 0) centerX / panelWidth else 0f
        val v = if (panelHeight > 0) centerY / panelHeight else 0f

        val elem = JSONObject()
        // "ComposeNode" marks entries from the provider tree, while the other path uses "Unknown".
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
    // Children are walked even when this node was not added because of bounds or the clickable
    // filter, so interactable descendants of plain containers are still found.
    for (i in 0 until childCount) {
      try {
        // We use node.getChild(i) which works on the sealed copies.
        val child = @Suppress("DEPRECATION") node.getChild(i)
        if (child != null) {
          sealAccessibilityNode(child)
          // Extract the virtual view ID of this child (low 32 bits of the source node ID)
          val childVirtualId =
            try {
              // The virtual view ID is read by reflection from a private field, and its low 32
              // bits are kept. For example, 0x0000000500000007 gives 7, and a low half of
              // 0xFFFFFFFF becomes -1 after toInt().
              val field = AccessibilityNodeInfo::class.java.getDeclaredField("mSourceNodeId")
              field.isAccessible = true
              val sourceId = field.getLong(child)
              val id = sourceId and 0xFFFFFFFFL
              id.toInt()
            } catch (_: Exception) {
              // If reflection fails, virtual_view_id only records the child's position under its
              // parent, so values can repeat across levels.
              i // Fallback: use child index as virtual ID
            }
          traverseComposeNode(
            provider, child, childVirtualId, depth + 1, maxDepth, clickableOnly,
            panelWidth, panelHeight, elements,
          )
          // Recycled only after its subtree has been walked.
          @Suppress("DEPRECATION") child.recycle()
        }
      } catch (e: Exception) {
        Log.d(TAG, "Error traversing Compose child node: ${e.message}")
      }
    }
  }
}
