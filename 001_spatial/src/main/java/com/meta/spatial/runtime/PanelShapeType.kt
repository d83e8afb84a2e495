/*
 * Panel shapes; PanelShape maps each one to a compositor layer.
 */
package com.meta.spatial.runtime

/**
 * See more: [com.meta.spatial.runtime.LayerConfig]
 */
public enum class PanelShapeType {
  QUAD,
  CYLINDER,
  EQUIRECT,
  EQUIRECT180,
}
