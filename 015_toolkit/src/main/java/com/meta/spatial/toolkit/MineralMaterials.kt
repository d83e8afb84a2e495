/*
 * Provides two stone-like materials, each built once on first access from a flat color's base
 * color with roughness 0.8.
 */
package com.meta.spatial.toolkit

abstract class MineralMaterials private constructor() {
  companion object {
    val GRANITE: Material by lazy {
      Material().apply {
        baseColor = FlatColorMaterials.DIMGRAY.baseColor
        roughness = 0.8f
      }
    }

    val GRAVEL: Material by lazy {
      Material().apply {
        baseColor = FlatColorMaterials.GAINSBORO.baseColor
        roughness = 0.8f
      }
    }
  }
}
