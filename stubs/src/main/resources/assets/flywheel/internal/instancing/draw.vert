#version 330 core

layout(location = 0) in vec3 _flw_aPos;
layout(location = 1) in vec4 _flw_aColor;

uniform mat4 flw_viewProjection;

out vec4 flw_vertexColor;

// The crate visual: each instance sits 1.2 blocks above the one before.
void _flw_main(int instance) {
    gl_Position = flw_viewProjection * vec4(_flw_aPos + vec3(0.0, 1.2 * instance, 0.0), 1.0);
    flw_vertexColor = _flw_aColor;
}

void main() {
    _flw_main(gl_InstanceID);
}
