#version 150

uniform sampler2D SceneDepth;
uniform mat4 ViewProj;
uniform vec4 LampPos;

flat out float Visible;

void main() {
    vec3 q = LampPos.xyz;
    vec4 c = ViewProj * vec4(q, 1.0);
    vec3 s = c.xyz / c.w * 0.5 + 0.5;
    Visible = c.w > 0.0 && texture(SceneDepth, s.xy).r >= s.z ? 1.0 : 0.0;
    gl_Position = vec4(vec2(gl_VertexID & 1, gl_VertexID >> 1) * 2.0 - 1.0, 0.0, 1.0);
}
