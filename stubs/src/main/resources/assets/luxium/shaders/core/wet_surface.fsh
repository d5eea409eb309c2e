#version 150

#moj_import <luxium_wet_surface.glsl>

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    if (texture(DepthSampler, texCoord0).r >= 1.0) discard;
    vec3 p = wetPosition(texCoord0);
    float wet = sin(p.x * 0.7) * sin(p.z * 0.7) > 0.4 ? 0.45 : 0.1;
    fragColor = vec4(0.1, 0.15, 0.3, abs(p.y) < 0.1 ? wet : 0.0);
}
