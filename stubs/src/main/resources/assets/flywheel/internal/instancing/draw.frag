#version 330 core

in vec4 flw_vertexColor;

out vec4 fragColor;

void _flw_main() {
    fragColor = flw_vertexColor;
}

void main() {
    _flw_main();
}
