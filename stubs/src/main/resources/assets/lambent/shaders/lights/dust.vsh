#version 150

uniform mat4 ViewProj;
uniform vec4 LampPos;

float h(float n) {
    return fract(sin(n) * 43758.5);
}

void main() {
    float n = float(gl_VertexID);
    vec3 q = LampPos.xyz + (vec3(h(n), h(n + 0.3), h(n + 0.7)) - 0.5) * LampPos.w;
    gl_Position = ViewProj * vec4(q, 1.0);
    gl_PointSize = 2.0;
}
