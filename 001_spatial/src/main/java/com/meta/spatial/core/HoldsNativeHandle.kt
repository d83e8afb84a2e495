package com.meta.spatial.core

/** Marks a class that owns a native handle, which its own code releases. */
annotation class HoldsNativeHandle
