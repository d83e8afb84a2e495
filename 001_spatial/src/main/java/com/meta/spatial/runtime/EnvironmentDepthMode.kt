package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip

/** Encapsulates different environment depth rendering modes. */
@DoNotStrip
enum class EnvironmentDepthMode(val index: Int) {
  /** Environment depth is NOT used for anything. */
  OFF(0),
  /** Environment depth is used to occlude content. */
  OCCLUSION(1),
  /** Environment depth is used as a texture only. */
  TEXTURE_ONLY(2),
}
