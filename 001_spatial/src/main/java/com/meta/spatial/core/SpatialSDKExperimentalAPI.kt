/*
 * Opt-in marker; any use of an annotated API without opting in is a compile error.
 */
package com.meta.spatial.core

@RequiresOptIn(
    message = "This is an Experimental API. It may be unstable and is subject to change.",
    level = RequiresOptIn.Level.ERROR,
)
public annotation class SpatialSDKExperimentalAPI
