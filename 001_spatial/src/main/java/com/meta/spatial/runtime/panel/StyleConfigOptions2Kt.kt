/*
 * Extension builders and a getter for a panel config's style node. The nullable overload merges
 * the given arguments over the current node and chains a new element with then. The node overload
 * forwards all three values, and the no-argument overload reads the node.
 */
@file:JvmName("StyleConfigOptions2Kt")

package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

// Unset arguments fall back to the currently configured style, or to the defaults if none is set.
@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.style(
    themeResourceId: Int? = null,
    enableTransparent: Boolean? = null,
    includeGlass: Boolean? = null,
): PanelConfigOptions2 {
  // For example, after style(themeResourceId = 5), calling style(includeGlass = true) keeps theme
  // 5 and transparency.
  val node = style() ?: StyleConfigOptions2()
  return then(
      StyleConfigOptions2Element(
          themeResourceId ?: node.themeResourceId,
          enableTransparent ?: node.enableTransparent,
          includeGlass ?: node.includeGlass))
}

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.style(node: StyleConfigOptions2): PanelConfigOptions2 {
  // All three arguments are non-null here, so every current value is replaced rather than merged.
  return style(
      themeResourceId = node.themeResourceId,
      enableTransparent = node.enableTransparent,
      includeGlass = node.includeGlass)
}

@SpatialSDKExperimentalAPI
public fun PanelConfigOptions2.style(): StyleConfigOptions2? {
  return get(StyleConfigOptions2::class.java)
}
