package com.meta.spatial.runtime

import com.meta.spatial.core.Vector4

/**
 * Provides a color scale multiplied by input color and a color bias added after the color scale.
 * Final output typically is `colorScale * colorInput + colorBias` but this will depend on the
 * details of the underlying render backend.
 */
class LayerColorScaleBias(var scale: Vector4, var bias: Vector4)
