package com.meta.spatial.compose

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.SpatialActivityManager

/**
 * Sets this registration's view to a ComposeView configured by [composeViewFun] and bound to the
 * panel lifecycle.
 */
fun PanelRegistration.composePanel(composeViewFun: ComposeView.() -> Unit): PanelRegistration {
  view { ctx ->
    ComposeView(ctx).apply {
      composeViewFun()
      // With the shared activity owner, compositions are disposed only when the activity is
      // destroyed.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      // No owner is passed, so this panel shares the activity's owner.
      SpatialActivityManager.getAppSystemActivity().attachLifecycleToRootView(this)
    }
  }
  // Returns the same registration so calls can be chained.
  return this
}
