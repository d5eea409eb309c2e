#version 330 core

in vec3 Position;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 shadowMVP;

out vec4 vertexColor;
out vec3 shadowPos;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = Color;
    shadowPos = (shadowMVP * vec4(Position, 1.0)).xyz * 0.5 + 0.5;
}
