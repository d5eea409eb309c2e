uniform sampler2D DepthSampler;
uniform sampler2D TerrainDepthSampler;
uniform mat4 ViewProj;
uniform mat4 InvViewProj;

vec3 wetPosition(vec2 uv) {
    float d = texture(TerrainDepthSampler, uv).r;
    vec4 p = InvViewProj * vec4(vec3(uv, d) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}
