package com.meta.spatial.runtime

/**
 * Selects how a panel's layer is composited with the rest of the scene.
 */
enum class PanelShapeLayerBlendType {
  OPAQUE, // Layer is rendered opaque
  MASKED, // Layer renders beneath notSolidPriority geometry and doesn't get a depth buffer allocated
  ALPHA_BLEND, // Panel wants alpha blending.
}
