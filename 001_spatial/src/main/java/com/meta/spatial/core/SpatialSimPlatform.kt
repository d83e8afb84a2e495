package com.meta.spatial.core

/**
 * True when the app runs on the Spatial Simulator rather than a headset. No host this SDK is built
 * for identifies itself as the simulator, so this is false.
 */
fun isSpatialSimPlatform(): Boolean = false
