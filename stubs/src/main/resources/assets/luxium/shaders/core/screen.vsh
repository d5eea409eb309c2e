#version 150

out vec2 texCoord0;

void main() {
    texCoord0 = vec2(gl_VertexID & 1, gl_VertexID >> 1);
    gl_Position = vec4(texCoord0 * 2.0 - 1.0, 0.0, 1.0);
}
