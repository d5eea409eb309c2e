#version 150

uniform sampler2D uDhColorTexture;
uniform sampler2D uMcDepthTexture;

in vec2 uv;

out vec4 fragColor;

// DH's LODs show where vanilla drew nothing (its depth is still the cleared far value).
void main() {
    if (texture(uMcDepthTexture, uv).r < 1.0) discard;
    fragColor = texture(uDhColorTexture, uv);
    if (fragColor.a == 0.0) discard;
}
