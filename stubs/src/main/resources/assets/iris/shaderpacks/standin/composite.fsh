#version 330 core

uniform sampler2D colortex0;
uniform sampler2D colortex1;
uniform sampler2D depthtex0;
uniform mat4 gbufferProjectionInverse;

in vec2 texcoord;

out vec4 fragColor;

vec3 viewPos(vec3 screen) {
    vec4 view = gbufferProjectionInverse * vec4(screen * 2.0 - 1.0, 1.0);
    return view.xyz / view.w;
}

void main() {
    vec3 color = texture(colortex0, texcoord).rgb;
    float depth = texture(depthtex0, texcoord).r;
    // Haze with distance; none on the sky.
    float haze = depth < 1.0 ? clamp(length(viewPos(vec3(texcoord, depth))) / 400.0, 0.0, 0.35) : 0.0;
    color = mix(color, vec3(0.8, 0.85, 0.95), haze);
    // Blended with the last frame's output (colortex1), the pack's history.
    fragColor = vec4(mix(color, texture(colortex1, texcoord).rgb, 0.5), 1.0);
}
