/*
 * Copies each changed PanelDimensions value on a panel entity into PanelDimensionsOverrides, one
 * entity at a time.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.runtime.PanelDimensionsOverrides

internal class PanelDimensionsSystem : SystemBase() {
  override fun execute() {
    // Visits only entities whose PanelDimensions changed and that also carry a Panel, so unchanged
    // or panel-less entities are skipped.
    for (entity in Query.where { changed(PanelDimensions.id) and has(Panel.id) }.eval()) {
      val component = entity.getComponent<PanelDimensions>()
      PanelDimensionsOverrides.set(entity, component.dimensions)
    }
  }

  /**
   * Runs before PanelCreationSystem, so panels it creates can receive the override.
   */
  override fun getDependencies(): SystemDependencies? {
    // Orders execute after PanelCreationSystem.
    return SystemDependencies(
        mustRunAfter = mutableSetOf(SystemDependencyConfig(PanelCreationSystem::class))
    )
  }
}
