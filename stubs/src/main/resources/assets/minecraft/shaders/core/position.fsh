#version 150

uniform vec4 ColorModulator;

out vec4 fragColor;

void main() {
    vec4 color = ColorModulator;
    if (color.a == 0.0) {
        discard;
    }
    fragColor = color;
}
