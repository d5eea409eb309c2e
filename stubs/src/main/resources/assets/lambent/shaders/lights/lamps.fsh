#version 150

uniform sampler2D SceneDepth;
uniform mat4 ViewProj;
uniform mat4 InvViewProj;
uniform vec2 MaskSize;
uniform vec4 LampPos;
uniform vec4 LampColor;

flat in float Visible;

out vec4 fragColor;

float halo(vec3 x, vec2 at) {
    vec4 c = ViewProj * vec4(x, 1.0);
    vec2 d = (c.xy / c.w * 0.5 + 0.5 - at) * MaskSize;
    return c.w > 0.0 ? Visible * exp(-dot(d, d) / 12.0) : 0.0;
}

void main() {
    vec2 at = gl_FragCoord.xy / MaskSize;
    float d = texture(SceneDepth, at).r;
    vec4 w = InvViewProj * vec4(vec3(at, d) * 2.0 - 1.0, 1.0);
    vec3 p = w.xyz / w.w;
    float light = d < 1.0 ? pow(max(1.0 - distance(p, LampPos.xyz) / LampPos.w, 0.0), 2.0) : 0.0;
    vec3 q = mix(p, LampPos.xyz, 0.25);
    vec4 c = ViewProj * vec4(q, 1.0);
    vec3 s = c.xyz / c.w * 0.5 + 0.5;
    light *= texture(SceneDepth, s.xy).r < s.z - 0.0001 ? 0.4 : 1.0;
    fragColor = vec4(LampColor.rgb * (light * LampColor.a + halo(LampPos.xyz, at)), 1.0);
}
