/*
 * Declares the opt-in marker that every use of the splat API must acknowledge.
 */
package com.meta.spatial.splat

@RequiresOptIn(
    level = RequiresOptIn.Level.ERROR,
    message =
        "Splat is an Experimental API and requires an @OptIn annotation to use. It may be unstable and is subject to change.",
)
annotation class SpatialSDKExperimentalSplatAPI
