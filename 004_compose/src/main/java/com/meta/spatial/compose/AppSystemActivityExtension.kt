/*
 * Exposes the panel lifecycle owner held by the activity's ComposeFeature and installs it, or a
 * given owner, as the lifecycle, view-model-store and saved-state owner of a view tree.
 */
package com.meta.spatial.compose

import android.view.View
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.ViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.meta.spatial.toolkit.AppSystemActivity

public val AppSystemActivity.panelViewLifecycleOwner: PanelViewLifecycleOwner
    get() {
      val feature: ComposeFeature = findFeature(ComposeFeature::class)
      return feature.panelViewLifecycleOwner
    }

fun AppSystemActivity.attachLifecycleToRootView(
    rootView: View?,
    panelViewLifecycleOwner: PanelViewLifecycleOwner? = null
) {
  // A null root view is ignored and nothing is attached.
  rootView?.let {
    // Falls back to the activity's shared owner when none is given.
    val lifecycleOwner = panelViewLifecycleOwner ?: this.panelViewLifecycleOwner
    with(it) {
      // Setting all three owners on the root lets descendant views find them by walking up the
      // tree.
      ViewTreeLifecycleOwner.set(this, lifecycleOwner)
      ViewTreeViewModelStoreOwner.set(this, lifecycleOwner)
      setViewTreeSavedStateRegistryOwner(lifecycleOwner)
    }
  }
}
