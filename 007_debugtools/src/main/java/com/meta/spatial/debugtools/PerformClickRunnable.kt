package com.meta.spatial.debugtools

import android.util.Log
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Runnable that performs a click on the target view and records the result.
 */
internal class PerformClickRunnable(
    private val clicked: Ref.BooleanRef,
    private val targetView: Ref.ObjectRef<View?>,
    private val viewDescription: Ref.ObjectRef<String>,
) : java.lang.Runnable {
    /**
     * The cast throws if targetView is still null. The result stays in clicked for the caller to
     * read after run.
     */
    override fun run() {
        clicked.element = (targetView.element as View).performClick()
        Log.d(
            "AIDebugToolsFeature",
            "performClick() called on ${viewDescription.element}, returned: ${clicked.element}",
        )
    }
}
