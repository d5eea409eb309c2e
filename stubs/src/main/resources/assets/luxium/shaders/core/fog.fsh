#version 150

uniform sampler2D DepthSampler;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    float d = texture(DepthSampler, texCoord0).r * 2.0 - 1.0;
    // View distance with the game's near and far planes (0.05, 1024).
    float z = 102.4 / (1024.05 - d * 1023.95);
    fragColor = vec4(0.85, 0.85, 0.9, d < 1.0 ? smoothstep(15.0, 60.0, z) * 0.7 : 0.0);
}
