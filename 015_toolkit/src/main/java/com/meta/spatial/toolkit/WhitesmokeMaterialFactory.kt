/*
 * Each call of this lambda asks FlatColorMaterials for a flat color material of 0xF5F5F5.
 */
package com.meta.spatial.toolkit

val WhitesmokeMaterialFactory: () -> Material = {
  FlatColorMaterials.generateFlatColor(0xF5F5F5)
}
