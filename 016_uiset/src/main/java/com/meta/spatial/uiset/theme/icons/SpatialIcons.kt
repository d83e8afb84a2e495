package com.meta.spatial.uiset.theme.icons

/** Namespace of the spatial theme's icons; each style is a nested object extended by its icons. */
public object SpatialIcons {
  /** Regular-weight icons, e.g. `SpatialIcons.Regular.TenSecondsForward`. */
  public object Regular
}
