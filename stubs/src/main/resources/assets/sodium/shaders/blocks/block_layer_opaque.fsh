#version 150 core

in vec4 v_Color;

out vec4 fragColor;

void main() {
#ifdef USE_FRAGMENT_DISCARD
    if (v_Color.a < 0.5) discard;
#endif
    fragColor = v_Color;
}
