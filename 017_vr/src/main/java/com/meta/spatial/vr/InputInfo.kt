package com.meta.spatial.vr

/**
 * Input source info (sceneObject and state).
 * Internal group.
 *
 * @hide
 */
internal class InputInfo(var sceneObjectHandle: Long, var state: HitState)
