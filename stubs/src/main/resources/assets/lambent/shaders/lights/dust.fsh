#version 150

uniform vec4 LampColor;

out vec4 fragColor;

void main() {
    fragColor = vec4(mix(LampColor.rgb, vec3(1.0), 0.6), 0.8);
}
