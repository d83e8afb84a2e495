#version 450
#extension GL_GOOGLE_include_directive : require
#include "spatial_common.glsl"

layout(location = 0) in vec3 inPosition;
#ifdef VERTEX_FORMAT_SKINNED
layout(location = 1) in vec4 inWeights;
#endif

void main() {
  vec4 position = vec4(inPosition, 1.0);
#ifdef VERTEX_FORMAT_SKINNED
  position.xyz *= inWeights.x;
#endif
#ifdef RENDER_MULTIVIEW
  position.x += 0.01;
#endif
  gl_Position = spatialTransform(position);
}
