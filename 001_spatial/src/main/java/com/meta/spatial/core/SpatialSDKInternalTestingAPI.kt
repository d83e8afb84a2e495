/*
 * Opt-in marker for internal testing APIs; any use without opting in fails compilation.
 */
package com.meta.spatial.core

@RequiresOptIn(
    message =
        "This is an internal testing API. The API is unstable and should not be used.",
    level = RequiresOptIn.Level.ERROR)
public annotation class SpatialSDKInternalTestingAPI
