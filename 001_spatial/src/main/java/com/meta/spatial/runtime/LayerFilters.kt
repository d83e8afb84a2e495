package com.meta.spatial.runtime

/** Constants for the [LayerConfig.filters] bitmask. */
object LayerFilters {
  /** Performance-oriented super sampling */
  val NORMAL_SUPER_SAMPLING: Int = 1

  /** Quality-oriented super sampling */
  val QUALITY_SUPER_SAMPLING: Int = 2

  /** Performance-oriented sharpening */
  val NORMAL_SHARPENING: Int = 8

  /** Quality-oriented sharpening */
  val QUALITY_SHARPENING: Int = 16

  /** Automatic selection of quality vs performance filters */
  val AUTO_FILTER: Int = 32

  /** Shortcut for the default filter chain */
  val DEFAULT_QUALITY: Int = QUALITY_SHARPENING or NORMAL_SUPER_SAMPLING or AUTO_FILTER

  /** Shortcut for the highest quality filter chain */
  val HIGHEST_QUALITY: Int = QUALITY_SHARPENING or QUALITY_SUPER_SAMPLING
}
