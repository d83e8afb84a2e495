/*
 * Holds one asset entry: its uri and index, plus optional name, scene, node names and transform
 * mode.
 */
package com.meta.spatial.toolkit

import android.net.Uri

data class GLXFAsset(
    val uri: Uri,
    val index: Int,
    val name: String? = null,
    val scene: String? = null,
    val assetNodes: List<String>? = null,
    val transform: GLTFTransformType = GLTFTransformType.UNDEFINED
) {
  companion object {
    /**
     * Sentinel value with Uri.EMPTY and index -1; data-class equality lets callers compare against
     * it.
     */
    fun nullGLXFAsset(): GLXFAsset {
      return GLXFAsset(Uri.EMPTY, -1)
    }
  }
}
