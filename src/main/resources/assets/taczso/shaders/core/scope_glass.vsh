#version 150

in vec3 Position;

uniform vec4 Rect; // the copy box in NDC: x0, y0, x1, y1

// The unit quad stretched over the copy box.
void main() {
    gl_Position = vec4(mix(Rect.xy, Rect.zw, Position.xy), 0.0, 1.0);
}
