package com.meta.spatial.runtime.panel

import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PanelShapeType

/** The shape of the panel's geometry, or null when the panel has no shape config. */
val PanelSceneObject.shapeType: PanelShapeType?
  get() = panelShapeConfig?.panelShapeType
