package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * Input options to apply to a panel's config options.
 *
 * @param clickButtons the buttons that should generate a click event on the panel
 */
open class PanelInputOptions(
    open val clickButtons: Int = PanelConfigOptions.DEFAULT_CLICK_BUTTONS,
) : PanelConfigOptionsModifier {
  /**
   * Overwrites any clickButtons value already set on the options.
   */
  override fun applyTo(options: PanelConfigOptions) {
    options.clickButtons = clickButtons
  }
}
