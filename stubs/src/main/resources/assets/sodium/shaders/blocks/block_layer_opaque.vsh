#version 150 core

in vec3 a_Position;
in vec4 a_Color;

uniform mat4 u_ProjectionMatrix;
uniform mat4 u_ModelViewMatrix;
uniform vec3 u_RegionOffset;

out vec4 v_Color;

void main() {
    v_Color = a_Color;
    gl_Position = u_ProjectionMatrix * u_ModelViewMatrix * vec4(a_Position + u_RegionOffset, 1.0);
}
