/*
 * Makes a panel registration build its view as a ComposeView configured by the caller's block,
 * whose composition is disposed along with its view tree's lifecycle.
 */
package com.meta.spatial.compose

import android.content.Context
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.SpatialActivityManager

fun PanelRegistration.composePanel(composeViewFun: ComposeView.() -> Unit): PanelRegistration {
  this.view { ctx: Context ->
    ComposeView(ctx).apply {
      composeViewFun()
      // This strategy disposes only when a lifecycle owner on the view tree is destroyed.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      SpatialActivityManager.getAppSystemActivity().attachLifecycleToRootView(this)
    }
  }
  // Returns the same registration so calls can be chained.
  return this
}
