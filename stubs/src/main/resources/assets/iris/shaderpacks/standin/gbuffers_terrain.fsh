#version 330 core

uniform sampler2D shadowtex0;

in vec4 vertexColor;
in vec3 shadowPos;

out vec4 fragColor;

void main() {
    bool inMap = all(greaterThan(shadowPos, vec3(0.0))) && all(lessThan(shadowPos, vec3(1.0)));
    float light = inMap && texture(shadowtex0, shadowPos.xy).r + 0.004 < shadowPos.z ? 0.6 : 1.0;
    fragColor = vec4(vertexColor.rgb * light, 1.0);
}
