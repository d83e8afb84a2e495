/*
 * Holds three metal Materials, each built once on first read from its FlatColorMaterials base
 * color, with metallic 1.0 and roughness 0.05, while the private constructor blocks instances.
 */
package com.meta.spatial.toolkit

// Metallic materials, instantiated lazily.
// These materials allow for slight environment reflections
abstract class MetalMaterials private constructor() {
  companion object {
    /**
     * Kotlin's default lazy is synchronized, so all callers share one instance.
     */
    val GOLD by lazy {
      Material().apply {
        baseColor = FlatColorMaterials.GOLD.baseColor
        this.metallic = 1.0f
        roughness = 0.05f
      }
    }

    val SILVER by lazy {
      Material().apply {
        baseColor = FlatColorMaterials.SILVER.baseColor
        metallic = 1.0f
        roughness = 0.05f
      }
    }

    val STEEL by lazy {
      Material().apply {
        baseColor = FlatColorMaterials.STEELBLUE.baseColor
        metallic = 1.0f
        roughness = 0.05f
      }
    }
  }
}
