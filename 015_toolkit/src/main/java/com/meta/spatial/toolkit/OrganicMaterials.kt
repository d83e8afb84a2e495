/*
 * Provides wood and grass materials as lazy aliases of existing flat-color materials.
 */
package com.meta.spatial.toolkit

abstract class OrganicMaterials private constructor() {
  companion object {
    val WOOD: Material by lazy { FlatColorMaterials.BURLYWOOD }

    val GRASS: Material by lazy { FlatColorMaterials.GREEN }
  }
}
