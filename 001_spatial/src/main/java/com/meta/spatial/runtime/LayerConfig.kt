package com.meta.spatial.runtime

/**
 * [LayerConfig] is the base configuration for layers.
 *
 * Layers are composited in a user-controlled order, from back to front, based on the "zIndex"
 * parameter.
 *
 * Layers can be configured to "blend" into the current framebuffer prior to rendering. This is done
 * via the [alphaBlend] parameter.
 *
 * Besides alphaBlend, the color output from the layer can be transformed by [colorScaleBias] before
 * it is composited with previous layers.
 */
open class LayerConfig(
  /**
   * Allows custom blending between this layer and the underlying buffer. See [LayerAlphaBlend].
   * Provide null to disable alpha blending.
   */
  var alphaBlend: LayerAlphaBlend? = null,
  /**
   * Allows color transformations before blending with the underlying layer buffer. See
   * [LayerColorScaleBias].
   */
  var colorScaleBias: LayerColorScaleBias? = null,
  /**
   * A higher "zIndex" places the layer higher in the layer stack, occluding items on layers with a
   * lower zIndex.
   */
  var zIndex: Int = 0,
  /** Marks the layer's surface as secure. */
  var secure: Boolean = false,
  /** Bitmask of filters to enable for this layer. See [LayerFilters]. */
  var filters: Int = 0,
)
