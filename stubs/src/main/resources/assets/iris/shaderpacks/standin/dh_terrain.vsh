#version 330 core

layout(location = 0) in vec3 vPosition;
layout(location = 1) in vec4 color;

uniform mat4 dhProjection;
uniform mat4 gbufferModelView;
// Generic objects: each instance of a box group is moved on by this step (0 for terrain).
uniform vec3 uInstanceStep;

out vec4 vertexColor;

void main() {
    gl_Position = dhProjection * gbufferModelView * vec4(vPosition + uInstanceStep * float(gl_InstanceID), 1.0);
    vertexColor = color;
}
