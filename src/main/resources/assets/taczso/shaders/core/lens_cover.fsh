#version 150

uniform sampler2D Sampler0;
uniform float CoverDepth;

out vec4 fragColor;

// 1 where the gun covers the pixel: depth nearer than CoverDepth.
void main() {
    float covered = texelFetch(Sampler0, ivec2(gl_FragCoord.xy), 0).r < CoverDepth ? 1.0 : 0.0;
    fragColor = vec4(covered, 0.0, 0.0, covered);
}
