#version 430

layout(local_size_x = 16, local_size_y = 16) in;

// Counts shadow passes.
layout(std430, binding = 0) buffer ShadowStats {
    uint shadowPasses;
};

void main() {
    if (gl_GlobalInvocationID.xy == uvec2(0)) shadowPasses++;
}
