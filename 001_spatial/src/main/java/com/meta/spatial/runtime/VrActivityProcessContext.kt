/*
 * Records details about the activity that holds the process, and the guard prints these in its
 * duplicate-activity message.
 */
package com.meta.spatial.runtime

public data class VrActivityProcessContext(
    public val pid: Int,
    public val activity: String,
    public val taskId: Int,
    public val isTaskRoot: Boolean,
    public val intentFlagsHex: String,
)
