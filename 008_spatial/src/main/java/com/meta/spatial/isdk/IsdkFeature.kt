/*
 * Declares a deprecated SpatialFeature with no behaviour of its own. Its constructor only stores
 * the context, spatial interface, system manager and debug flag.
 */
package com.meta.spatial.isdk

import android.content.Context
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemManager

@Deprecated(
    message =
        "ISDK is now automatically registered by VRFeature; IsdkFeature no longer needs manual registration."
)
class IsdkFeature(
    val ctx: Context,
    val spatial: SpatialInterface,
    val systemManager: SystemManager,
    val enableDebugTools: Boolean = false,
) : SpatialFeature {}
