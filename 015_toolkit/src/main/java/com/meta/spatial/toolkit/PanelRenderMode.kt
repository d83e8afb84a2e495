/*
 * Models two panel render modes: a plain Mesh marker, and a Layer carrying blend, feathered-edge
 * and filter settings.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelShapeLayerBlendType

/**
 * Defines how a panel should be rendered.
 */
sealed class PanelRenderMode {

    class Mesh : PanelRenderMode()

    /**
     * Defaults give MASKED blending, no feathered edge and null filters.
     */
    data class Layer(
        val layerBlendType: PanelShapeLayerBlendType = PanelShapeLayerBlendType.MASKED,
        val enableLayerFeatheredEdge: Boolean = false,
        val filters: Int? = null,
    ) : PanelRenderMode()
}
