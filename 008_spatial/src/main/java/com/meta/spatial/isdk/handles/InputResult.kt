/*
 * Groups a handle interaction state with a nullable highlight position and nullable focused input
 * entity.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector3

data class InputResult(
  val interactionState: HandleInteractionState,
  val highlightPos: Vector3?,
  val focusedInputSource: Entity?,
)
