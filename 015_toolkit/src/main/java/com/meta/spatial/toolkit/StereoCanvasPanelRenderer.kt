package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

/**
 * Draws the contents of the panel belonging to [entity] into the given [StereoCanvasPanelScope].
 *
 * Invoked by [StereoCanvasPanelController] when a render is requested.
 */
fun interface StereoCanvasPanelRenderer {
  /**
   * Receives the same entity the panel was created for.
   */
  fun render(entity: Entity, scope: StereoCanvasPanelScope)
}
