#version 150

uniform sampler2D Sampler0;  // the frame
uniform sampler2D Sampler1;  // TaCZ's heat mask of warm entities (the frame again without one)
uniform ivec2 ScreenSize;
uniform int VisionMode;      // 1, 2 night vision green, white; 3, 4, 5 thermal white hot, black hot, ironbow
uniform int ThermalReady;
uniform float MaskZoom;      // the lens image is this much larger than the heat mask
uniform float VisionGain;    // light amplification
uniform float VisionNoise;   // sensor grain
uniform float SensorTime;    // seconds, moves the grain

out vec4 fragColor;

void main() {
    vec2 uv = gl_FragCoord.xy / vec2(ScreenSize);
    float lum = dot(texture(Sampler0, uv).rgb, vec3(0.2126, 0.7152, 0.0722));
    vec2 seed = gl_FragCoord.xy + fract(SensorTime * 7.31) * vec2(113.0, 271.0);
    float grain = (fract(sin(dot(seed, vec2(12.9898, 78.233))) * 43758.5453) - 0.5) * VisionNoise;
    if (VisionMode < 3) {
        float v = clamp(1.0 - exp(-lum * VisionGain) + grain, 0.0, 1.0);
        fragColor = vec4(v * (VisionMode == 1 ? vec3(0.3, 1.0, 0.4) : vec3(0.85, 0.95, 1.0)), 1.0);
        return;
    }
    // Thermal: the scene as cold grey, warm entities from the heat mask at the lens's zoom.
    float heat = ThermalReady == 1 ? texture(Sampler1, (uv - 0.5) / MaskZoom + 0.5).r : 0.0;
    float t = clamp(1.0 - exp(-(0.25 * lum + heat) * VisionGain) + grain, 0.0, 1.0);
    vec3 color = VisionMode == 5 ? vec3(sqrt(t), t * t * t, max(sin(t * 6.2832), 0.0))
            : vec3(VisionMode == 4 ? 1.0 - t : t);
    fragColor = vec4(color, 1.0);
}
