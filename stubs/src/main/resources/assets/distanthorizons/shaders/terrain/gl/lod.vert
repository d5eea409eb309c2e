#version 150

in vec3 vPosition;
in vec4 color;

uniform mat4 uCombinedMatrix;
// Generic objects: each instance of a box group is moved on by this step (0 for terrain).
uniform vec3 uInstanceStep;

out vec4 vertexColor;

void main() {
    gl_Position = uCombinedMatrix * vec4(vPosition + uInstanceStep * float(gl_InstanceID), 1.0);
    vertexColor = color;
}
