package com.meta.spatial.toolkit

/** Returned by [MicrogesturesSystem.addListener]; pass it to removeListener to remove that listener. */
data class MicrogestureListenerHandle(val id: Long)
