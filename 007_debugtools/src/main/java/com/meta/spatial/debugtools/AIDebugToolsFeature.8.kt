package com.meta.spatial.debugtools

import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.runtime.PanelDisplay
import com.meta.spatial.runtime.PanelSceneObject
import org.json.JSONObject

class AIDebugToolsFeature : SpatialFeature {

    private fun getDisplayRootView(panel: PanelSceneObject): View? {
        val display = panel.display() ?: return null
        return try {
            // Reads a private "rootView" field by reflection. If the field is absent,
            // NoSuchFieldException is caught below and null is returned without trying "window".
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
        
        // The panel's own rootView is preferred. Otherwise it comes from the display by
        // reflection, and with neither the result is an empty list.
        val rootView = panel.rootView ?: run {
            getDisplayRootView(panel)
        } ?: return results

        try {
            val accessibilityNode = rootView.createAccessibilityNodeInfo()
            if (accessibilityNode != null) {
                findElementsInAccessibilityTree(accessibilityNode, text, contentDescription, results)
                // Results hold only Rect copies, so the root can be recycled once the walk ends.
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

        // A null or empty criterion is ignored. If every criterion is empty, nothing matches and
        // the list stays empty.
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

        // Criteria are OR-ed: any one match is enough. The node must also be clickable or offer
        // ACTION_CLICK. Matching but non-clickable nodes are skipped, yet their children are still
        // searched.
        if (matches && (node.isClickable || 
                       node.actionList.any { it.id == AccessibilityNodeInfo.ACTION_CLICK })) {
            val bounds = Rect()
            node.getBoundsInScreen(bounds)
            
            // Bounds with no width or height leave no area to tap, so such nodes are left out.
            if (bounds.width() > 0 && bounds.height() > 0) {
                results.add(bounds)
            }
        }

        for (i in 0 until node.childCount) {
            try {
                val child = node.getChild(i)
                if (child != null) {
                    findElementsInAccessibilityTree(child, text, contentDescription, results)
                    // Each child from getChild is its own instance, so it is recycled once its
                    // subtree is walked. The root is recycled by the caller.
                    child.recycle()
                }
            } catch (e: Exception) {
                // Continue with next child
            }
        }
    }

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

        if (!testTag.isNullOrEmpty()) {
            // Check common test tag locations
            val nodeDesc = node.contentDescription?.toString()
            val stateDesc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                node.stateDescription?.toString()
            } else {
                null
            }
            // Test tags must match the whole string, ignoring case, unlike the substring match
            // used for text. stateDescription exists only from API 30 (R).
            if (nodeDesc.equals(testTag, ignoreCase = true) || 
                stateDesc.equals(testTag, ignoreCase = true)) {
                matches = true
            }
        }

        if (matches && (node.isClickable || 
                       node.actionList.any { it.id == AccessibilityNodeInfo.ACTION_CLICK })) {
            // Adds a copy so it stays valid after the traversal recycles the original. The caller
            // owns each copy and must recycle it.
            results.add(AccessibilityNodeInfo.obtain(node))
        }

        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { child ->
                findMatchingNodes(child, text, contentDescription, resourceId, testTag, results)
                child.recycle()
            }
        }
    }

    private fun buildSearchCriteriaString(
        text: String?,
        contentDescription: String?,
        resourceId: String?,
        testTag: String?
    ): String {
        val criteria = mutableListOf<String>()
        // Only non-null criteria are listed, so empty strings still appear. For example, text="OK"
        // and testTag="btn" give "text='OK', test_tag='btn'".
        if (text != null) criteria.add("text='$text'")
        if (contentDescription != null) criteria.add("content_description='$contentDescription'")
        if (resourceId != null) criteria.add("resource_id='$resourceId'")
        if (testTag != null) criteria.add("test_tag='$testTag'")
        return criteria.joinToString(", ")
    }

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
            // If ACTION_CLICK returns false or throws, the click falls through to touch injection
            // below.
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
        // This is the center of the screen bounds. For example, Rect(100, 200, 300, 260) gives
        // (200, 230).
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

    private fun injectClickAtCoordinates(display: PanelDisplay, x: Float, y: Float) {
        // Both events share this downTime so they form one gesture. The UP event gets its own
        // later eventTime.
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
        // Marked as touchscreen input so views handle it as a finger tap.
        downEvent.source = InputDevice.SOURCE_TOUCHSCREEN
        display.dispatchEvent(downEvent, false)
        downEvent.recycle()

        // Small delay between DOWN and UP
        Thread.sleep(100)

        // Simulate UP event
        val upTime = SystemClock.uptimeMillis()
        // The 100 ms sleep above blocks the calling thread between DOWN and UP.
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

    data class ClickResult(
        val success: Boolean,
        val usedAccessibility: Boolean,
        val error: String? = null
    )

    data class CommandResult(
        val success: Boolean,
        val message: String,
        val data: JSONObject? = null
    ) {
        fun toJson(): String {
            val json = JSONObject()
            json.put("success", success)
            json.put("message", message)
            // With no payload the "data" key is left out rather than written as null.
            if (data != null) {
                json.put("data", data)
            }
            return json.toString()
        }
    }

    companion object
}
