/*
 * Each call of this lambda asks FlatColorMaterials for a flat color material of 0xFFFF00.
 */
package com.meta.spatial.toolkit

val YellowMaterialFactory: () -> Material = { FlatColorMaterials.generateFlatColor(0xFFFF00) }
