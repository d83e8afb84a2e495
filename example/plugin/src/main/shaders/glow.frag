#version 450
#extension GL_GOOGLE_include_directive : require
#include "spatial_common.glsl"

layout(location = 0) out vec4 outColor;

void main() {
#ifdef RENDER_MULTIVIEW
  outColor = spatialTint(vec4(1.0, 0.5, 0.0, 1.0));
#else
  outColor = spatialTint(vec4(0.0, 0.5, 1.0, 1.0));
#endif
}
