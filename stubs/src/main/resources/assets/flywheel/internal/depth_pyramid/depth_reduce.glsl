#version 430

layout(local_size_x = 8, local_size_y = 8) in;

uniform sampler2D depth_tex;
layout(binding = 0, r32f) uniform writeonly image2D pyramid_level;

// The farthest of the four depths under one texel of the pyramid's first level.
float reduce_load_depth_tex(ivec2 coord) {
    vec2 uv = (vec2(coord * 2) + 1.0) / vec2(textureSize(depth_tex, 0));
    vec4 depths = textureGather(depth_tex, uv);
    return max(max(depths.x, depths.y), max(depths.z, depths.w));
}

void main() {
    ivec2 coord = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(coord, imageSize(pyramid_level)))) return;
    imageStore(pyramid_level, coord, vec4(reduce_load_depth_tex(coord)));
}
