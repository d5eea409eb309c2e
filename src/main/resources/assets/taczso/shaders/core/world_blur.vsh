#version 150

in vec3 Position;

out vec2 texCoord;

// A full-screen quad given in NDC.
void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
    texCoord = Position.xy * 0.5 + 0.5;
}
