/*
 * Extension builders that set a panel's content source and getters that look the stored options
 * back up. The source is either an activity, given by class or Intent, or a view, given by layout
 * resource id or by a creator function.
 */
package com.meta.spatial.runtime.panel

import android.content.Context
import android.content.Intent
import android.view.View
import com.meta.spatial.core.SpatialSDKExperimentalAPI

/**
 * Each setter fills exactly one of the element's two arguments and passes null for the other.
 */
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.activity(activityClass: Class<*>): PanelConfigOptions2 =
    then(ActivityConfigOptions2Element(activityClass, null))

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.activity(panelIntent: Intent): PanelConfigOptions2 =
    then(ActivityConfigOptions2Element(null, panelIntent))

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.activity(): ActivityConfigOptions2? =
    get(ActivityConfigOptions2::class.java)

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.contentView(layoutResourceId: Int): PanelConfigOptions2 =
    then(ViewConfigOptions2Element(layoutResourceId, null))

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.contentView(viewCreator: (Context) -> View): PanelConfigOptions2 =
    then(ViewConfigOptions2Element(null, viewCreator))

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.contentView(): ContentViewConfigOptions2? =
    get(ContentViewConfigOptions2::class.java)
