/*
 * Bundles an event's name and data model with a mutable handled flag and optional throttle time.
 */
package com.meta.spatial.core

open class EventArgs(
    val eventName: String,
    val dataModel: DataModel,
    var handled: Boolean = false,
    var throttleTime: Int? = null
)
