package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * Implementers can be used as a modifier for [PanelConfigOptions].
 *
 * They can be used to refer to a specific option to be applied to the PanelConfigOptions, while
 * still enabling us to apply or compose them together at runtime.
 */
interface PanelConfigOptionsModifier {
  /**
   * Apply the modifications represented by this object directly to the [PanelConfigOptions]
   * passed.
   */
  fun applyTo(options: PanelConfigOptions)
}
