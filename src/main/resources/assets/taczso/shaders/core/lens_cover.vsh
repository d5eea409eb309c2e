#version 150

in vec3 Position;

// The disc is given in NDC.
void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
}
