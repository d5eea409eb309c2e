#version 150

in vec3 Position;

// The unit quad stretched over the screen; the stencil keeps it to the lens.
void main() {
    gl_Position = vec4(Position.xy * 2.0 - 1.0, 0.0, 1.0);
}
