package com.meta.spatial.toolkit

import com.meta.spatial.core.Vector3

/**
 * Convenience factory function to create a [PanelClickState] directly from an enum value of
 * [ClickState].
 */
fun PanelClickState(clickState: ClickState): PanelClickState {
  // Stores the ordinal, so reordering ClickState changes the meaning of stored values.
  return PanelClickState(clickStateInternal = clickState.ordinal)
}

/**
 * Convenience factory function to create a [Box] of equal lengths in all dimensions.
 *
 * @param [edgeLength] The length of each edge of the box.
 */
fun Box(edgeLength: Float = 1f): Box {
  // Centered on the origin: edgeLength 2 gives min (-1,-1,-1) and max (1,1,1).
  return Box(min = Vector3(edgeLength) * -0.5f, max = Vector3(edgeLength) * 0.5f)
}

/**
 * Convenience factory function to create a [Box] with the specified [size].
 *
 * @param [size] The length of the edges of the box. Each argument represents the length of the
 *   respective XYZ axis.
 */
fun Box(size: Vector3): Box {
  // Size (2,4,6) gives min (-1,-2,-3) and max (1,2,3).
  return Box(min = size * -0.5f, max = size * 0.5f)
}

/**
 * Convenience method to construct a [Scale] [Vector3] from from a single float [scaleValue].
 *
 * @param [scaleValue] Uniform value for the [Scale] [Vector3].
 */
fun Scale(scaleValue: Float): Scale {
  return Scale(Vector3(scaleValue))
}

/**
 * Convenience method to compose several mesh color overrides in an instance of
 * [MeshMaterialOverrides].
 */
fun MeshMaterialOverrides(colors: HashMap<Int, Int>): MeshMaterialOverrides {
  val colorOverrides = MeshMaterialOverrides()
  // The count starts at zero and grows by one for each copied entry.
  colorOverrides.size = 0
  // HashMap order decides the index order. Each key becomes a material and each value a color.
  colors.entries.toList().forEachIndexed { index, entry ->
    colorOverrides.colors[index] = entry.value
    colorOverrides.materials[index] = entry.key
    colorOverrides.size += 1
  }
  return colorOverrides
}
