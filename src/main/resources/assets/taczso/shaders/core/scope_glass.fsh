#version 150

uniform sampler2D Sampler0; // the box after the optic drew, mipmapped
uniform sampler2D Sampler1; // the box before it drew, mipmapped when the reticle follows
uniform float Pass;         // 0 the glass colour, 1 mark the aperture in alpha, 2 put the frame's alpha back
uniform ivec4 CopyRect;     // the box in framebuffer pixels: x, y, width, height
uniform ivec2 TexSize;      // size of both copies
uniform vec4 Lens;          // centre and radius in pixels, 1 for a sight
uniform vec2 Extent;        // half width and height in pixels
uniform vec4 Tint;          // coating colour, strength
uniform vec4 Effects;       // edge darkening, reflections, distortion, chromatic aberration
uniform vec4 Surface;       // imperfections, background drift (lens radii), reticle ghost
uniform vec4 Shadow;        // scope shadow centre (lens radii), pupil radius, strength
uniform vec2 Flags;         // aperture marked in alpha, fade
uniform vec4 Reticle;       // glow, blur, parallax, chromatic aberration
uniform vec4 Eye;           // unexpected eye offset (lens radii), reticle distortion, reticle follows

out vec4 fragColor;

vec2 uvAt(vec2 pixel) {
    return clamp(pixel - vec2(CopyRect.xy), vec2(0.5), vec2(CopyRect.zw) - 0.5) / vec2(TexSize);
}

// The image behind the glass: without the reticle when it follows, else all the optic drew.
vec3 scene(vec2 pixel, float lod) {
    vec2 uv = uvAt(pixel);
    return Eye.w > 0.5 ? textureLod(Sampler1, uv, lod).rgb : textureLod(Sampler0, uv, lod).rgb;
}

// What the optic drew over the lens: the reticle.
vec3 reticle(vec2 pixel, float lod) {
    return textureLod(Sampler0, uvAt(pixel), lod).rgb - textureLod(Sampler1, uvAt(pixel), lod).rgb;
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    vec4 h = fract(sin(vec4(dot(i, vec2(12.99, 78.23)), dot(i + vec2(1.0, 0.0), vec2(12.99, 78.23)),
            dot(i + vec2(0.0, 1.0), vec2(12.99, 78.23)), dot(i + 1.0, vec2(12.99, 78.23)))) * 43758.55);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(h.x, h.y, f.x), mix(h.z, h.w, f.x), f.y);
}

void main() {
    vec2 pixel = gl_FragCoord.xy;
    if (Pass > 1.5) {
        fragColor = vec4(0.0, 0.0, 0.0, textureLod(Sampler1, uvAt(pixel), 0.0).a);
        return;
    }
    if (Pass > 0.5) {
        fragColor = vec4(1.0);
        return;
    }
    vec2 d = pixel - Lens.xy;
    vec2 q = d / Extent;
    // 0 at the centre, 1 at the rim: a box for sights, a circle for scopes, or the marked
    // aperture's soft edge.
    float rim = Lens.w > 0.5 ? max(abs(q.x), abs(q.y)) : length(q);
    if (Flags.x > 0.5) {
        rim = max(rim, 1.0 - textureLod(Sampler0, uvAt(pixel), 3.0).a);
    }
    float e2 = min(rim * rim, 1.0);
    float e4 = e2 * e2;
    // Distortion stretches and blurs toward the rim; chromatic aberration splits red and blue there.
    vec2 p = pixel - d * (0.08 * Effects.z * e4);
    float lod = 1.5 * Effects.z * e4;
    vec2 ca = d * (0.012 * Effects.w * e2);
    vec3 color = vec3(scene(p + ca, lod).r, scene(p, lod).g, scene(p - ca, lod).b);
    color *= max(mix(vec3(1.0), Tint.rgb, Tint.a), 0.0);
    color *= max(1.0 - 0.2 * Effects.x * e4, 0.0);
    color *= 1.0 - Shadow.w * smoothstep(Shadow.z, Shadow.z + 0.35, length(q - Shadow.xy));
    // Reflections: a dim mirror image drifting with the lens, flare ghosts of bright light,
    // the coating's sheen and a highlight.
    vec3 mirror = scene(Lens.xy - d + Surface.yz * Lens.z, 4.0);
    vec2 h = q - vec2(-0.4, 0.45);
    color += Effects.y * (0.03 * mirror + 0.25 * max(mirror - 0.75, 0.0)
            + (0.02 + 0.05 * e2) * vec3(0.35, 0.2, 0.6) + 0.08 * exp(-12.0 * dot(h, h)));
    // Imperfections: out of focus dust and smudges haze the image.
    vec2 n = d / Lens.z;
    float smudge = smoothstep(0.55, 0.9, noise(n * 5.0)) + 0.5 * smoothstep(0.6, 0.95, noise(n * 13.0 + 7.0));
    color = mix(color, scene(p, 3.0) + 0.06, min(0.35 * Surface.x * smudge, 1.0));
    if (Eye.w > 0.5) {
        // Parallax and distortion move the reticle, blur and fringes grow off axis and toward the rim.
        float off = length(Eye.xy);
        vec2 r = p + Eye.xy * (0.1 * Reticle.z * Lens.z) - d * (0.05 * Eye.z * e4);
        float rl = 1.5 * Reticle.y * (4.0 * off + e2);
        vec2 rca = normalize(d + 1e-3) * Reticle.w * (3.0 * off + 2.0 * e2);
        vec3 lines = vec3(reticle(r + rca, rl).r, reticle(r, rl).g, reticle(r - rca, rl).b);
        // Glow: a halo and a whiter core, stronger in the dark.
        vec3 lit = max(lines, 0.0);
        float dark = 1.0 - clamp(dot(color, vec3(0.3, 0.59, 0.11)), 0.0, 1.0);
        lines += Reticle.x * dark * (2.0 * max(reticle(r, 3.0), 0.0) + 0.5 * max(lit.r, max(lit.g, lit.b)));
        // Ghost: a faint, soft second image that drifts with the eye.
        lines += 0.3 * Surface.w * reticle(r - (0.5 * Eye.xy + 0.04) * Lens.z, 2.0);
        color += lines;
    }
    fragColor = vec4(mix(textureLod(Sampler0, uvAt(pixel), 0.0).rgb, color, Flags.y), 1.0);
}
