/*
 * Enumerates transform modes; GLXFAsset uses UNDEFINED as its default value.
 */
package com.meta.spatial.toolkit

enum class GLTFTransformType {
  NONE,
  LOCAL,
  GLOBAL,
  UNDEFINED
}
