package com.meta.spatial.compose

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.panel.PanelConfigOptions2
import com.meta.spatial.runtime.panel.contentView
import com.meta.spatial.toolkit.SpatialActivityManager

/**
 * An extension that creates a [ComposeView] that can be used on a [com.meta.spatial.runtime.SpatialPanel] or other
 * Spatial SDK constructs that support Android's View widgets. The view's lifecycle is attached to the root view of
 * the current app system activity.
 *
 * @param composeViewFun callback function that will give you the [ComposeView] instance to configure.
 * @return the augmented [PanelConfigOptions2] object with the new [ComposeView].
 */
@SpatialSDKExperimentalAPI
inline fun PanelConfigOptions2.composeView(
    crossinline composeViewFun: (ComposeView) -> Unit
): PanelConfigOptions2 =
    contentView { ctx ->
      ComposeView(ctx).apply {
        // Runs before the strategy is set, so any strategy the callback picks is replaced.
        composeViewFun(this)
        // The composition is disposed when the view tree's lifecycle is destroyed, not when the
        // view detaches.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        // Supplies that view tree lifecycle from the app system activity.
        SpatialActivityManager.getAppSystemActivity().attachLifecycleToRootView(this)
      }
    }
