#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform float CoverDepth;

out vec4 fragColor;

// Alpha 1 where the gun covers the pixel now and covered it last frame (Sampler1); else kept.
void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    if (texelFetch(Sampler0, pixel, 0).r >= CoverDepth || texelFetch(Sampler1, pixel, 0).r < 0.5) {
        discard;
    }
    fragColor = vec4(1.0);
}
