/*
 * Immutable description of a panel style that builds a new StyleConfigOptions2 node or rewrites an
 * existing one with its three values.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
data class StyleConfigOptions2Element(
    val themeResourceId: Int = 0,
    val enableTransparent: Boolean = true,
    val includeGlass: Boolean = false,
) : PanelConfigOptions2Element<StyleConfigOptions2>() {
  override fun create() = StyleConfigOptions2(themeResourceId, enableTransparent, includeGlass)

  /**
   * Every field is overwritten, so afterwards the node equals what create() would return, and no
   * earlier value survives.
   */
  override fun update(node: StyleConfigOptions2) {
    node.themeResourceId = themeResourceId
    node.enableTransparent = enableTransparent
    node.includeGlass = includeGlass
  }
}
