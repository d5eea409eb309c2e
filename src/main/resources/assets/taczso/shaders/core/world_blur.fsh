#version 150

uniform sampler2D Sampler0; // the main colour, then the half-size blur targets
uniform sampler2D Sampler1; // the lens mask: alpha 1 on the lens and the gun around it
uniform sampler2D Sampler2; // depth
uniform sampler2D Sampler3; // last frame's mask, when Offset.z is 1
uniform int Pass;           // 0 gather, 1 blur along Step, 2 blend over the frame
uniform float Pack;         // 1 under a shader pack, whose hand lies below depth 0.56
uniform vec2 Step;          // distance between taps, in uv
uniform float Sigma;        // Gaussian sigma, in half-size texels
uniform float Amount;       // blur strength
uniform vec3 Offset;        // lens shift since last frame's mask, in pixels; z: that mask is given
uniform float UseMask;

in vec2 texCoord;

out vec4 fragColor;

// 1 where the pixel stays sharp: the hand and gun (nearer than the hand depth) and the lens.
float sharp(vec2 uv) {
    float hand = texture(Sampler2, uv).r < (Pack > 0.5 ? 0.56 : 1.0) ? 1.0 : 0.0;
    return max(hand, UseMask > 0.5 ? texture(Sampler1, uv).a : 0.0);
}

// 1 where the lens was drawn from last frame's mask but is not the lens now: filled from the blur.
float stale(vec2 uv) {
    if (Offset.z < 0.5) {
        return 0.0;
    }
    return texture(Sampler3, uv - Offset.xy / vec2(textureSize(Sampler3, 0))).r * (1.0 - sharp(uv));
}

void main() {
    if (Pass == 0) {
        // Premultiplied by the share of world, so the gun and stale lens never bleed into the blur.
        float w = (1.0 - sharp(texCoord)) * (1.0 - stale(texCoord));
        fragColor = vec4(texture(Sampler0, texCoord).rgb * w, w);
    } else if (Pass == 1) {
        // 8 taps each side, Step apart, weighted by the Gaussian.
        float spacing = length(Step * vec2(textureSize(Sampler0, 0)));
        vec4 sum = vec4(0.0);
        float total = 0.0;
        for (int i = -8; i <= 8; i++) {
            float x = float(i) * spacing / Sigma;
            float w = exp(-0.5 * x * x);
            sum += w * textureLod(Sampler0, texCoord + float(i) * Step, 0.0);
            total += w;
        }
        fragColor = sum / total;
    } else {
        float fill = stale(texCoord);
        vec4 blur = textureLod(Sampler0, texCoord, 0.0);
        // A stale spot takes the nearest mip level that holds enough world.
        for (float lod = 1.0; fill > 0.0 && blur.a < 0.25 && lod <= 8.0; lod += 1.0) {
            blur = textureLod(Sampler0, texCoord, lod);
        }
        float alpha = max(Amount * (1.0 - sharp(texCoord)), fill);
        fragColor = vec4(blur.rgb / max(blur.a, 1e-4), blur.a > 1e-4 ? alpha : 0.0);
    }
}
