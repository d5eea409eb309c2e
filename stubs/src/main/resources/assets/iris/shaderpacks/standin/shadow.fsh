#version 330 core

in vec4 vertexColor;

out vec4 shadowColor;

void main() {
    shadowColor = vertexColor;
}
