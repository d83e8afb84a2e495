/*
 * Three scene model choices, each a bare constant without data.
 */
package com.meta.spatial.mruk

public enum class SceneModel {
  V1,
  V2,
  V2_FALLBACK_V1
}
