/*
 * Each call of this lambda asks FlatColorMaterials for a flat color material of 0x9ACD32.
 */
package com.meta.spatial.toolkit

val YellowGreenMaterialFactory: () -> Material = {
  FlatColorMaterials.generateFlatColor(0x9ACD32)
}
