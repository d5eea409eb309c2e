#version 150

uniform sampler2D SceneDepth;
uniform sampler2D SceneColor;
uniform vec2 MaskSize;

out vec4 fragColor;

void main() {
    vec2 at = gl_FragCoord.xy / MaskSize;
    vec3 bloom = vec3(0.0);
    for (int i = 0; i < 12; i++) {
        vec3 c = texture(SceneColor, at + vec2(cos(i * 0.52), sin(i * 0.52)) * 5.0 / MaskSize).rgb;
        bloom += c * max(dot(c, vec3(0.3, 0.59, 0.11)) - 0.85, 0.0);
    }
    fragColor = vec4(bloom * (texture(SceneDepth, at).r < 1.0 ? 0.3 : 0.6), 1.0);
}
